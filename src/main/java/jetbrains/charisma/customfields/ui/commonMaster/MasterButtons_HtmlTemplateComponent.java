/*
 * Renders the button bar of a multi-step wizard: an outer panel div holding Back, Next and Finish
 * buttons, each disabled when its boolean template parameter is false. onEnter runs before
 * rendering and fills any missing showBack, showForward or showFinish parameter with false, so
 * renderTemplate can unbox all three without a null check. renderTemplate reads those flags and
 * the finishButtonName parameter from the current template component and writes indented HTML
 * through the builder context. reset changes the three flags later, inside the executor's
 * transaction, and queues a refresh of this component so the client redraws the buttons with their
 * new state.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MasterButtons_HtmlTemplateComponent extends TemplateComponent {
  public MasterButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController) null, parentTemplateComponent, templateName);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name falls back to "MasterButtons".
   */
  public MasterButtons_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "MasterButtons", templateParameters);
  }

  public MasterButtons_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "MasterButtons");
  }

  /**
   * reset reads the executor field, so the inheriting executor set here decides how reset joins or
   * opens a session.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Only null entries are replaced, so a flag the caller passed explicitly, true or false, is
   * kept; without these defaults the Boolean unboxing in renderTemplate would throw a
   * NullPointerException for any missing flag.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showBack") == null)  {
      getTemplateParameters().put("showBack", false);
    }

    if (getTemplateParameters().get("showForward") == null)  {
      getTemplateParameters().put("showForward", false);
    }

    if (getTemplateParameters().get("showFinish") == null)  {
      getTemplateParameters().put("showFinish", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // A caller-supplied "id" parameter wins; otherwise the id is the full labeled input name
    // "buttons", and registering it as the refresh element lets a later refresh replace this outer
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buttons"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buttons"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      {
        // checkId resolves the element id the same way, and the result is HTML-escaped before it
        // lands in the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buttons"))));
      }
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      {
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
      }
      builderContext.append("\"");
    }
    {
      // The cast relies on onEnter having set a Boolean: showBack false writes disabled="true",
      // while showBack true writes no disabled attribute, so the button stays active.
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showBack"))) {
        builderContext.append(" disabled=\"true\"");
      }
    }
    {
      builderContext.append(" class=\"jt-button\"");
    }
    // The label's angle brackets are written as entities so they show as text instead of markup.
    builderContext.append(">&lt;&lt; Back</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("forward"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      {
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("forward"))));
      }
      builderContext.append("\"");
    }
    {
      // Same rule as the Back button, driven by showForward.
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showForward"))) {
        builderContext.append(" disabled=\"true\"");
      }
    }
    {
      builderContext.append(" class=\"jt-button\"");
    }
    builderContext.append(">Next &gt;&gt;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("finish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      {
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("finish"))));
      }
      builderContext.append("\"");
    }
    {
      // Same rule as the Back button, driven by showFinish.
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showFinish"))) {
        builderContext.append(" disabled=\"true\"");
      }
    }
    {
      builderContext.append(" class=\"jt-button\"");
    }
    builderContext.append(">");
    {
      // Unlike the three flags, the finish label gets no default in onEnter; its value is
      // HTML-escaped before being written as the button text.
      String finishButtonName = (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("finishButtonName");
      builderContext.append(HtmlStringUtil.html(finishButtonName));
    }
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The two decreases mirror the two increases above, closing the content div and then the outer
    // panel div at their original indents.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Stores the three flags, then queues a refresh so the buttons are re-rendered with them; it may
   * be called outside any rendering pass.
   */
  public void reset(boolean showBack, boolean showForward, boolean showFinish) {
    final ITransactionExecutor transactionExecutor = executor;

    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownTransaction = false;
    // The current thread's session is reused only when it is the executor's own session; otherwise
    // a new one is opened by prolog and this call owns the transaction.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      ownTransaction = true;
    }

    try {
      if (ownTransaction) {
        transactionExecutor.start();
      }

      getTemplateParameters().put("showBack", showBack);
      getTemplateParameters().put("showForward", showForward);
      getTemplateParameters().put("showFinish", showFinish);

      // The refresh response targets the element id that renderTemplate registered.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable t) {
      // In its own transaction the executor handles the failure and a DoNothingException is
      // thrown; inside a caller's transaction the error is passed up, with checked throwables
      // wrapped in a RuntimeException.
      if (ownTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      // epilog runs only for a session this call opened, so a caller's session is left open.
      if (ownTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
