/*
 * Renders a modal dialog for editing database backup settings and handles its save and cancel
 * actions. renderTemplate emits the dialog markup. It includes a backup-location input, which is
 * left out when ConfigurationUtil reports a hosted installation, and a cron-expression input. Both
 * are read from the entity passed as the "dbConfig" template parameter. showDlg stores the
 * caller's callback, re-renders the dialog, shows it and focuses the location field. save
 * validates the cron text, applies it, commits the long transaction and reports what changed to
 * the callback, while cancel aborts the pending edits. Every public action runs inside the
 * component's LongTransactionExecutor, either joining the session already bound to the thread or
 * opening one of its own.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Date;
import java.util.Map;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.quartz.CronExpression;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "BackupSettingsDialog" template, whose edits to the dbConfig entity
 * stay pending across requests until save commits them or cancel aborts them.
 */
public class BackupSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback set by showDlg and called by save as (cronChanged, backupPathChanged); save
   * dereferences it without a check, so showDlg must run before save on the same instance.
   */
  private _FunctionTypes._void_P2_E0<? super Boolean, ? super Boolean> onSave;

  /**
   * Constructors differ only in which of action controller and parent component are passed on; the
   * ones without a template name use "BackupSettingsDialog", and the ones without parameters pass
   * none to the superclass.
   */
  public BackupSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with no controller or parent, bound to the fixed template name so that callers need
   * only supply parameters such as "dbConfig".
   */
  public BackupSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettingsDialog", templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "BackupSettingsDialog");
  }

  /**
   * Registers three handlers: a client-side value change of the location input, and the two
   * method-call event paths that dispatch to save and cancel.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("location").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The path shown is taken from the "databaseBackupConfig" bean rather than from the
        // dbConfig template parameter; system properties in it are resolved first, and then File
        // makes it absolute against the working directory.
        final String location = new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupLocation", String.class, null))).getAbsolutePath();
        // Sends back a script that finds the realLocation widget by its id and replaces its text
        // with the resolved path; stringLiteral escapes both values so they can sit inside the
        // quoted JavaScript strings.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "realLocation"))));
              builderContext.append("\", [])).text(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(location));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, BackupSettingsDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Bound to the "methodCall_save" event path, so a client call with that name ends up in
    // save().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        BackupSettingsDialog_HtmlTemplateComponent.this.save();
      }
    });
    // Same dispatch for "methodCall_cancel", which discards the pending edits through cancel().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        BackupSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * A long transaction keeps the session, and the uncommitted changes the location populator makes
   * to dbConfig, alive between the request that shows the dialog and the one that saves or cancels
   * it.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Uses an "id" template parameter if one is given, otherwise the full labeled input name of
    // "backupSettingsDlg", so the outer div id is unique per component instance.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"));
    // Recording this id is what lets HtmlTemplate.refresh in showDlg replace exactly this element
    // on the client.
    setRefreshElementId(id);
    // When the hidden rendering applies, that call has already written the output and the visible
    // markup below must not be emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettingsDlg"));
    builderContext.append("\"");
    // Each widget element gets a "cn" reference path plus the template-parameter attributes, and
    // its id is passed through checkId; the same pattern repeats for every named element below.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"))));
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
    // An empty link styled for dialog focus, followed by the close link; both get ids so that
    // client code can find them.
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
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettingsDlgClose"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlgClose"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append("Database Backup Settings");
    builderContext.append("</div>");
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
    // The backup location cannot be edited on a hosted installation, so the whole location row,
    // including the resolved-path preview, is left out there and only the cron row renders.
    if (!ConfigurationUtil.isYoutrackHosted()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("locationLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("locationLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's "for" uses the same id default as the location input's own id, so clicking the
      // label focuses the input.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Backup Location");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name is the labeled input name, which is also the key that the posted value is
      // looked up by when the input value is registered.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("location"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ");
      // Adds a generated inline-class id next to "jt-input"; the key string is the identifier for
      // this element and must match the registered entry.
      builderContext.append(InlineClassIdMap.getInstance().getId("BackupSettingsDialog_mop64r_b1a0b0a0a0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" type=\"text\"");
      builderContext.append(" value=\"");
      // Registers a bound value: the displayed text starts as the entity's backupLocation, and the
      // posted parameter for "location" is the input the populator later writes back.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "backupLocation", String.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> typedValue = (BoundValue<String>) boundValue;
          // Writes the posted string straight into dbConfig.backupLocation; this is an uncommitted
          // change in the long transaction and is what hasChanges detects in save.
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "backupLocation", typedValue.getParameterValue(String.class), String.class);
          // Links the posted value to the entity field, so that feedback about backupLocation can
          // be tied to this input.
          typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")).getId(), "backupLocation"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("realLocation"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("realLocation"))));
      builderContext.append("\"");
      builderContext.append(">");
      // Initial preview of the resolved absolute path, computed the same way as in the valuechange
      // handler so both show identical text for the same setting.
      builderContext.append(HtmlStringUtil.html(new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupLocation", String.class, null))).getAbsolutePath()));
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
    builderContext.appendIndent();
    // The cron row is rendered in every mode, hosted or not.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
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
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Cron Expression");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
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
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Unlike the location field this is a plain InputValue with no populator, so posting does not
    // touch the entity; save reads the text itself and applies it only after validation.
    // getOrCreateCronExpression supplies the value shown.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("see <a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
    builderContext.append("\">");
    builderContext.append("quartz javadoc");
    builderContext.append("</a>");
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
    // Footer panel with the Save and Cancel buttons, right-aligned.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Save");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Cancel");
    builderContext.append("</button>");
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
   * Keeps onSave and queues three client commands in order: re-render the dialog, make it visible,
   * then focus and select the location text.
   */
  public void showDlg(_FunctionTypes._void_P2_E0<? super Boolean, ? super Boolean> onSave) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // Reusing the thread's session when it is the executor's own avoids opening a nested
    // transaction; in that case this call neither starts nor ends it.
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // prolog supplies the session that epilog later closes in the finally block; start runs only
      // in this branch.
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) exec.start();

      // Must be stored before any later save; a second showDlg call replaces the previous
      // callback.
      this.onSave = onSave;
      // Refresh comes before the visibility command so that the dialog is shown with freshly
      // rendered values.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Looks up the dialog widget by the "backupSettingsDlg" parameter name and sets it visible
      // through the HtmlDialog command.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), true));
      // Focus and select both target the location widget, so the existing path is highlighted and
      // typing replaces it.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(
        new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "location"))));
            builderContext.append("\", []).focus();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "location"))));
            builderContext.append("\", []).select();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BackupSettingsDialog_HtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      // With its own transaction the executor reports the error itself, and DoNothingException
      // ends the request without further handling; a joined transaction instead passes the error
      // to its owner.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      // Checked throwables are wrapped so that the method signature needs no throws clause.
      throw new RuntimeException(ex);
    } finally {
      // Only the branch that opened the session closes it, which keeps a joined outer transaction
      // open.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Validates the posted cron text, stores it if it differs, commits every pending change in the
   * long session and hides the dialog; on invalid input it highlights the field and returns with
   * nothing committed and the dialog still open.
   */
  public void save() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) exec.start();

      // Reads the text the client posted under the cronExpression widget id.
      String newCronExpression = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), String.class);
      try {
        // The Quartz constructor throws on a syntax error; the outer catch turns that into a field
        // message built from the exception text, for example for an expression that has the wrong
        // number of fields.
        final CronExpression cr = new CronExpression(newCronExpression);
        // A syntactically valid expression can still match no instant after the current time.
        // getNextValidTimeAfter then returns null, and such a schedule is rejected as one
        // that would never fire.
        if (cr.getNextValidTimeAfter(new Date()) == null) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), "Cron job will never run based on provided expression!"));
          return;
        }
      } catch (Exception e) {
        // The catch covers any Exception from parsing or from computing the next fire time, and
        // returns early, so nothing is committed or reported to onSave.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), "Incorrect cron expression: " + e.getMessage()));
        return;
      }

      // Compares the stored expression with the posted one through neq, so a stored null differs
      // from any non-null input, and resubmitting the same text counts as unchanged.
      final boolean cronChanged = neq(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) getTemplateParameters().get("dbConfig")), newCronExpression);
      // Writes only on a real change, so an unchanged cron expression leaves no cron change
      // pending before the commit.
      if (cronChanged)
        ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).setCronExpression(newCronExpression, (Entity) getTemplateParameters().get("dbConfig"));

      // Looks for an uncommitted change to backupLocation, which the location populator makes when
      // the posted path differs; this is read before the commit below.
      final boolean backupPathChanged = EntityOperations.hasChanges((TransientEntity) getTemplateParameters().get("dbConfig"), "backupLocation");

      // Commits the location and cron edits in one step while the long transaction stays open for
      // further use.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // Runs after the commit, so the callback sees the persisted values; a call with (true,
      // false), for example, means only the schedule changed.
      onSave.invoke(cronChanged, backupPathChanged);
      // Hiding the dialog is the last step, so a failure in the callback leaves it open and
      // reaches the catch block.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), false));
      return;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Abandons every uncommitted edit in the long session, including a location the populator wrote
   * from a posted form, and hides the dialog; onSave is not called.
   */
  public void cancel() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) exec.start();

      // intermediateAbort discards the pending changes while keeping the session usable, so
      // reopening the dialog shows the committed values again.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  // Null-safe inequality check.
  private static boolean neq(Object a, Object b) {
    // Returns true when the values differ: neq(null, null) is false, neq(null, "x") is true, and
    // neq("0 0 2 * * ?", "0 0 2 * * ?") is false because equals decides.
    return (a != null ? !a.equals(b) : a != b);
  }
}
