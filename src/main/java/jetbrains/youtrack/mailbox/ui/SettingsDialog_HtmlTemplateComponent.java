/*
 * A settings dialog for the mailbox module with one editable field, the Quartz cron expression
 * stored on the "mailboxSettings" entity. renderTemplate writes the dialog markup and fills the
 * field from the stored expression. showDlg loads the template and shows the dialog. Click
 * handlers on the save and cancel buttons, and matching method-call events, route to save or
 * cancel, and both hide and unload it again. Each action method runs inside the executor's
 * transaction, opening a local one only when the thread has no matching session.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Date;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxSettingsImpl;

import org.quartz.CronExpression;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors without a templateName argument fall back to "SettingsDialog". Those without a
   * controller or parent pass null for it to the superclass.
   */
  public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SettingsDialog", templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent() {
    super(null, null, "SettingsDialog");
  }

  /**
   * Each action is registered twice: as a click on its button widget and as a named method-call
   * event path. A client can therefore trigger save or cancel either way and reach the same
   * method.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SettingsDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SettingsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The executor set here is read by showDlg, save and cancel at the start of each call, so it
   * must be created before any of them runs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Emits the dialog as indented HTML: a tools strip with a focus anchor, a title, a centre area
   * with the labelled cron input, and a south area with the Save and Cancel buttons. Every
   * increaseIndent is matched by a decreaseIndent before its closing tag, so the indent level
   * returns to where it started.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter when one is supplied, otherwise from the labeled
    // input name. It is registered as the refresh target before the hidden check, so a hidden
    // render still records which element later refreshes replace.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"));
    setRefreshElementId(id);
    // When the component renders hidden, tryRenderHidden has already produced the output and none
    // of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settingsDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Ids are checked through builderContext and HTML-escaped. The "cn" attribute carries the
    // component ref path that ties the element back to this template's widgets.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Common Settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpressionLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpressionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for target is computed the same way as the input's id below, so the two stay in
    // step when an "id" parameter overrides the default.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
    builderContext.append("\">Check Period</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is derived from the labeled input name "cronExpression". save later reads the
    // posted value under this widget's id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpression"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value is passed through registerInputValue, given both the stored expression and
    // the value posted under this input name. getOrCreateCronExpression is used, not a plain
    // getter, so the field is filled even before an expression has been saved.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("mailboxSettings"), "MailboxSettings")).getOrCreateCronExpression((Entity) ServiceLocator.getBean("mailboxSettings"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("see ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
    builderContext.append("\">quartz javadoc</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" for expression format");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The buttons rendered in this south area carry the "save" and "cancel" ref paths that
    // initEventHandlers binds to save and cancel.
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
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Queues three client commands in this order: load the template, make the dialog visible, then
   * focus the cron input. The focus command needs the loaded input widget.
   */
  public void showDlg() {
    ITransactionExecutor $executor = this.executor;
    TransientStoreSession session = $executor.getThreadSession();
    // A local transaction is needed when the thread has no session, or has one that is not the
    // executor's. Otherwise the call joins the running transaction and the prolog, start and
    // epilog steps are skipped.
    boolean localTransaction = (session == null || session != $executor.getSession());
    if (localTransaction) {
      session = $executor.prolog();
    }
    try {
      if (localTransaction) {
        $executor.start();
      }
      // Pending changes in the current transient session are aborted before loading, so the dialog
      // shows the stored expression and not an unsaved edit.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId()));
    } catch (Throwable e) {
      if (localTransaction) {
        $executor.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransaction) {
        $executor.epilog(session);
      }
    }
  }

  /**
   * Validates the posted cron expression, stores it only if it changed, then hides and unloads the
   * dialog and shows a confirmation. An invalid expression leaves the dialog open with the input
   * highlighted.
   */
  private void save() {
    ITransactionExecutor $executor = this.executor;
    TransientStoreSession session = $executor.getThreadSession();
    boolean localTransaction = (session == null || session != $executor.getSession());
    if (localTransaction) {
      session = $executor.prolog();
    }
    try {
      if (localTransaction) {
        $executor.start();
      }
      // The value is read from the request by the cron input widget's id, so it is whatever the
      // client posted, not the stored value.
      String newCronExpression = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), String.class);
      try {
        // Validation has two steps: parsing in the constructor, then computing a next firing time
        // after the epoch. Any exception from either is treated as an invalid expression.
        CronExpression cr = new CronExpression(newCronExpression);
        cr.getNextValidTimeAfter(new Date(0));
      } catch (Exception e) {
        // The highlight shows the exception message prefixed with "Incorrect cron expression: ".
        // The return is inside the outer try, so the finally block still runs epilog for a local
        // transaction.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), "Incorrect cron expression: " + e.getMessage(), true, true));
        return;
      }
      // Both the read and the write go through the same MailboxSettings persistent class instance,
      // resolved for the "mailboxSettings" entity.
      Entity config = (Entity) ServiceLocator.getBean("mailboxSettings");
      // The write happens only on a real change. For example, if "0 0/5 * * * ?" is stored and
      // posted again, isNotEqual returns false and setCronExpression is not called. The dialog
      // still closes with the success message.
      if (isNotEqual(((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(config, "MailboxSettings")).getOrCreateCronExpression(config), newCronExpression)) {
        ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(config, "MailboxSettings")).setCronExpression(newCronExpression, config);
      }
      // Hide, unload and info message are queued only after validation passed. 5000 is the
      // duration argument given to showInfoMessage.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Settings updated", 5000));
    } catch (Throwable e) {
      if (localTransaction) {
        $executor.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransaction) {
        $executor.epilog(session);
      }
    }
  }

  /**
   * Discards edits and closes the dialog without touching the stored expression.
   */
  private void cancel() {
    ITransactionExecutor $executor = this.executor;
    TransientStoreSession session = $executor.getThreadSession();
    boolean localTransaction = (session == null || session != $executor.getSession());
    if (localTransaction) {
      session = $executor.prolog();
    }
    try {
      if (localTransaction) {
        $executor.start();
      }
      // Aborting pending session changes first keeps anything edited in this request from
      // surviving the cancel. The dialog is then hidden before its template is unloaded, the same
      // order save uses.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable e) {
      if (localTransaction) {
        $executor.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (localTransaction) {
        $executor.epilog(session);
      }
    }
  }

  // null-safe inequality check
  private static boolean isNotEqual(Object o1, Object o2) {
    // If o1 is non-null the result comes from its equals. If o1 is null, the values differ exactly
    // when o2 is non-null, so two nulls count as equal and equals is never called on null.
    return o1 != null ? !o1.equals(o2) : o2 != o1;
  }

}
