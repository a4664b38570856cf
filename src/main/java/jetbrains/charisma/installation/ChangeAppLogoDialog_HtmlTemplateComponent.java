/*
 * Builds the "Change logo" dialog as a server-side template component and handles its actions.
 * renderTemplate writes the dialog markup: a tools bar with a focus anchor and a close link, a
 * title, a centre area that hosts the child component "alp" (an
 * AppLogoPanel_HtmlTemplateComponent), and OK and Cancel buttons. doBuildComponentTree creates or
 * reuses that same child without writing markup. initEventHandlers routes widget clicks and
 * method-call events to submit() and dismiss(). showDlg hands an entity and a callback to the
 * child, then re-renders and shows the dialog. submit and dismiss hide it again, and all three run
 * under the executor created in createExecutor.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Of the constructors, those given only a parent pass a null action controller, those given only a
 * controller pass a null parent, and the parameterless ones default the template name to
 * "ChangeAppLogoDialog".
 */
public class ChangeAppLogoDialog_HtmlTemplateComponent extends TemplateComponent {
  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangeAppLogoDialog", templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent() {
    super(null, null, "ChangeAppLogoDialog");
  }

  /**
   * Registers five handlers: clicks on closeLogoUploadDlg and on the Cancel button (dismiss) both
   * close the dialog, a click on the OK button (submit) runs submit, and the methodCall_submit and
   * methodCall_dismiss event paths run the same methods without a widget click. The widget names
   * here must match the names passed to getRefPath and getFullLabeledInputName in renderTemplate,
   * so renaming one side alone breaks the dispatch.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(ChangeAppLogoDialog_HtmlTemplateComponent.this.getWidget("closeLogoUploadDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(ChangeAppLogoDialog_HtmlTemplateComponent.this.getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(ChangeAppLogoDialog_HtmlTemplateComponent.this.getWidget("dismiss").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(ChangeAppLogoDialog_HtmlTemplateComponent.this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(ChangeAppLogoDialog_HtmlTemplateComponent.this.getEventPath("methodCall_dismiss")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    });
  }

  /**
   * Sets the executor field that submit, dismiss and showDlg read, so this must run before any of
   * them is called.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" template parameter when one is given; otherwise it falls
    // back to the full labeled input name of "logoUploadDialog".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"));
    // Registers that id as the refresh target, so a later HtmlTemplate.refresh(this) replaces this
    // outer div.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the hidden form has already been handled and nothing more
    // may be appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component ref path for "logoUploadDialog", and this is how the
    // element is tied back to the same name that submit, dismiss and showDlg look up.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoUploadDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId with the same fallback as above and is then HTML-escaped
    // before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Anchor that has no text and no registered handler; the handlers shown never look it up.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // Close link in the tools bar; the closeLogoUploadDlg click handler sends it to dismiss().
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLogoUploadDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLogoUploadDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // A non-breaking space keeps the link from being empty.
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Change logo</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // Embeds the child panel: on a re-render, the instance kept from the previous build under
      // "alp" is reused and receives a fresh empty parameter map, and otherwise a new one is
      // created under this component. In either case it is registered as a child under its
      // template name, so later lookups by "alp" find it.
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent;
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "alp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, a standalone panel is created and no parent is registered,
          // so getChildrenTemplateComponents(this).get("alp") in showDlg would have nothing to
          // return.
          childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name "alp" is what dismiss and showDlg use to find this child again.
        childTemplateComponent.setRefName("alp");
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // Renders the child's markup inline at the current indent, inside the centre div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Each increaseIndent above is matched by a decreaseIndent here and below; adding or removing
    // a wrapper div needs both calls, or the indentation drifts.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The south area holds the two action buttons, right-aligned.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The OK button's click is handled by submit().
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();

    // The Cancel button's click is handled by dismiss(), the same as the close link.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dismiss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dismiss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
   * Builds the component tree without writing markup, using the same reuse-or-create logic as
   * renderTemplate for "alp". Unlike renderTemplate, it does not call setRefName, and with no
   * current component it uses the map constructor.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "alp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AppLogoPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Runs inside the thread's session when that session already belongs to this executor. Otherwise
   * it opens one with prolog and start and closes it with epilog in finally. For example, when the
   * thread has no session, useTransactionExecutor is true and the whole prolog, start and epilog
   * cycle runs here.
   */
  public void submit() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    final boolean useTransactionExecutor = (transactionSession == null || transactionSession != transactionExecutor.getSession());
    if (useTransactionExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // Only hides the dialog, by queuing a setVisible(false) command for the widget found by the
      // logoUploadDialog name. The child panel's entity and callback are not touched here.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Uses the same transaction and exception scheme as submit. It also resets the child's file
   * input on the client before the dialog is hidden.
   */
  public void dismiss() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    final boolean useTransactionExecutor = (transactionSession == null || transactionSession != transactionExecutor.getSession());
    if (useTransactionExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // The script is built with this component as context, and the builder reads it back through
      // getCurrentTemplateComponent to reach this dialog's "alp" child.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Looks up the widget id of the child's logoFileInput and emits it as an escaped
          // JavaScript string literal, so the generated call cannot break out of the quotes.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "alp"), "logoFileInput"))));
          builderContext.append("\", []).unHighlight();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The second statement clears the input's value, so a file chosen before Cancel is not
          // still selected when the dialog is shown again.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "alp"), "logoFileInput"))));
          builderContext.append("\", []).value = \"\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      // The hide command is queued after the reset script, so the script response comes first in
      // the command list.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Opens the dialog for the given entity. The component tree must already contain the "alp"
   * child, because it is fetched from the children map and cast without a check.
   */
  public void showDlg(Entity amd, _FunctionTypes._void_P1_E0<? super Entity> onLogoSubmit) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    final boolean useTransactionExecutor = (transactionSession == null || transactionSession != transactionExecutor.getSession());
    if (useTransactionExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // The entity and the submit callback are stored on the child before load and refresh, so the
      // re-rendered markup is produced after they have changed.
      AppLogoPanel_HtmlTemplateComponent.set$Amd(((AppLogoPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("alp")), amd);
      AppLogoPanel_HtmlTemplateComponent.set$OnSubmit(((AppLogoPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("alp")), onLogoSubmit);
      // Queues a load and then a refresh of this component; the refresh targets the element id
      // registered by setRefreshElementId in renderTemplate.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Makes the dialog visible last, after its content has been refreshed.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), true));
    } catch (Throwable ex) {
      // Failures are handled the same way as in submit: they are absorbed when this method owns
      // the transaction and rethrown to the outer caller otherwise.
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
