/*
 * Renders a mailbox's fetch control as one span and routes clicks on it back to the caller through
 * template parameters. The "mailbox" entity, and the "onFetch" and "onCancel" callbacks, are read
 * from the template parameters. Rendering picks one of four states from MailboxLifecycle and the
 * mailbox's rules: a "Canceling..." label, a Cancel link, a Fetch link, or greyed-out Fetch text.
 * Only the two links carry the "cancel" or "run" reference paths, which match the widgets whose
 * click handlers initEventHandlers registers.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailboxFetchControl_HtmlTemplateComponent extends TemplateComponent {

  public MailboxFetchControl_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name defaults to "MailboxFetchControl".
   */
  public MailboxFetchControl_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxFetchControl", templateParameters);
  }

  public MailboxFetchControl_HtmlTemplateComponent() {
    super(null, null, "MailboxFetchControl");
  }

  @Override
  protected void initEventHandlers() {
    // A click on "run" casts the "onFetch" parameter to a one-argument void function and passes it
    // the "mailbox" entity. If "onFetch" is absent, invoking it throws NullPointerException; if it
    // is some other type, the cast throws ClassCastException.
    addEventHandler(new TemplateEventHandler(getWidget("run").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        ((_FunctionTypes._void_P1_E0) MailboxFetchControl_HtmlTemplateComponent.this.getTemplateParameters().get("onFetch")).invoke(((Entity) MailboxFetchControl_HtmlTemplateComponent.this.getTemplateParameters().get("mailbox")));
      }
    }));
    // Same pattern as "run", but calls "onCancel" with the same mailbox entity. Clicking Cancel
    // and clicking Fetch differ only in which callback runs.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        ((_FunctionTypes._void_P1_E0) MailboxFetchControl_HtmlTemplateComponent.this.getTemplateParameters().get("onCancel")).invoke(((Entity) MailboxFetchControl_HtmlTemplateComponent.this.getTemplateParameters().get("mailbox")));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Sets the inherited executor field to an InheritTransactionExecutor; no other executor is set
    // here.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is resolved from the "id" parameter together with the fetchControl labeled
    // input name. It is computed once and used both as the refresh element id and in the
    // hidden-render check.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fetchControl"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup, so the
    // mailbox state checks below do not run.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fetchControl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fetchControl"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Running is checked first, and canceling only inside it. Running and canceling gives a plain
    // label with no handler. Running but not canceling gives a Cancel link. Not running with at
    // least one rule gives a Fetch link. Not running with no rules gives inert Fetch text. The
    // lifecycle bean is looked up anew for each check.
    if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")))) {
      if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Canceling is in progress"));
        builderContext.append("\"");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">Canceling...</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The reference path "cancel" matches the widget name whose click handler calls onCancel.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Cancel</a>");
        builderContext.appendNewLine();
      }
    } else if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("MailRule", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")), "rules"))))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The reference path "run" ties this link to the handler that calls onFetch.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("run"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("run"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Fetch</a>");
      builderContext.appendNewLine();
    } else {
      // Without a cn attribute or id, this span is not bound to any event handler, so clicking it
      // does nothing.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(" title=\"No rule is associated with the server\"");
      builderContext.append(">Fetch</span>");
      builderContext.appendNewLine();
    }

    // Undoes the increaseIndent applied after the opening span so the closing tag lines up with
    // it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
