/*
 * Drives a server-rendered dialog for editing one build entity's name and assemble date. showDlg
 * picks an existing build or creates one in a bundle, stores the save callback, and queues
 * responses that load the template, show the dialog and focus the name input. renderTemplate
 * writes the dialog's HTML and registers bound input values whose populators write posted values
 * back onto the build. save commits pending changes and hands the build to the stored callback,
 * while cancel aborts them; both then hide and unload the dialog. Client button clicks, the
 * calendar's DateSelected event and the methodCall_ event paths are all routed to these methods.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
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

import org.joda.time.DateTimeFieldType;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditBuildDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback passed to showDlg and invoked by save with the edited build; it is assigned only in
   * showDlg, so showDlg must run before save.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited, set by showDlg; renderTemplate reads it for the initial input values and
   * the populators write posted values onto it.
   */
  private Entity build;

  /**
   * Each constructor forwards to TemplateComponent, passing null for the action controller or
   * parent it does not receive; the last two also fix the template name to "EditBuildDialog".
   */
  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildDialog", templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent() {
    super(null, null, "EditBuildDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Clicking the Cancel button runs cancel(), which discards pending changes and closes the
    // dialog.
    addEventHandler(new TemplateEventHandler(getWidget("cancelBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        EditBuildDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // Clicking the Ok button runs save().
    addEventHandler(new TemplateEventHandler(getWidget("saveBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        EditBuildDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // When the calendar reports a selected date, the server formats it and sends back a script
    // that sets the calendar widget's visible text.
    addEventHandler(new TemplateEventHandler(getWidget("buildAssembleDate").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The chosen date arrives as the Long event parameter "value" and is formatted exactly as
        // renderTemplate formats the input's initial value, so the two must be changed together.
        final String dateText = (new _FunctionTypes._return_P1_E0<String, Long>() {
          @Override
          public String invoke(Long date) {
            // A date equal to null shows as "-"; any other value is converted to the current
            // user's time zone and printed with the "humanDate" formatter.
            return (DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? 
              "-" :
              DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)
            );
          }
        }).invoke(ControllerOperations.getEventParameter("value", Long.class));
        // The script is built by ContentBuilder in the context of this component and returned as
        // an eval response added to this component's command responses.
        EditBuildDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            // The widget id and the date text both pass through stringLiteral before being placed
            // between the double quotes of the generated script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "buildAssembleDate"))));
            builderContext.append("\", []), \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(dateText));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditBuildDialog_HtmlTemplateComponent.this)));
      }
    }));

    // The methodCall_save and methodCall_cancel event paths let the client trigger save and cancel
    // directly, besides the button clicks above.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditBuildDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditBuildDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // save, cancel and showDlg all read this.executor to open or join a transaction, so the
    // executor chosen here governs their session handling.
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The dialog id is the "id" template parameter when given, otherwise the full labeled input
    // name of "editBuildDlg"; it is also registered as the element to replace when this component
    // refreshes.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBuildDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already dealt with the output for this id, and none
    // of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    // The outer dialog div carries the "cn" ref path and the template parameter attributes, which
    // client code uses to find this component's widgets.
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBuildDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBuildDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");builderContext.appendNewLine();builderContext.increaseIndent();
      // The tools strip holds an empty focus anchor and a close anchor, each with its own ref path
      // and checked id.
      builderContext.appendIndent();builderContext.append("<div class=\"jt-tools\">");builderContext.appendNewLine();builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialod-focus\"");
        builderContext.append(" href=\"javascript:void(0)\"></a>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditBuildDlg"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditBuildDlg"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialog-close\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">Build</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-wrapper\">");builderContext.appendNewLine();builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");builderContext.appendNewLine();builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");builderContext.appendNewLine();builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();builderContext.increaseIndent();
              // The name fieldset is styled as required; the date fieldset further down is not.
              builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
              builderContext.append(">");builderContext.appendNewLine();builderContext.increaseIndent();
                builderContext.appendIndent();builderContext.append("<label");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildNameLabel"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildNameLabel"))));
                builderContext.append("\"");
                builderContext.append(" for=\"");
                // The label's "for" is resolved the same way as the input's id below, so the label
                // points at the name input.
                builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName")));
                builderContext.append("\">Name</label>");builderContext.appendNewLine();
                builderContext.appendIndent();builderContext.append("<input");
                builderContext.append(" name=\"");
                // The input name comes from getParameterStringWithPost for "buildName", which is
                // also the parameter the bound value reads back on submit.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildName"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // registerInputValue pairs the build's current name with the posted parameter and
                // returns the value to show, which is HTML-escaped into the value attribute.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)PrimitiveAssociationSemantics.get(build, "name", String.class, null), new ValuePopulator() {
                  @Override
                  public void populate(final BoundValue boundValue, final ITemplateComponentProvider builderContext) {
                    final BoundValue<String> typedValue = boundValue;
                    PrimitiveAssociationSemantics.set(build, "name", typedValue.getParameterValue(String.class), String.class);
                    typedValue.addFieldBinding(EntityFieldHandler.create(build.getId(), "name"));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName"), true), false)));
                builderContext.append("\"/>");builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
              builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair\"");
              builderContext.append(">");builderContext.appendNewLine();builderContext.increaseIndent();
                builderContext.appendIndent();builderContext.append("<label");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildAssembleDateLabel"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDateLabel"))));
                builderContext.append("\"");
                builderContext.append(" for=\"");
                // As with the name label, "for" matches the id given to the date input below.
                builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate")));
                builderContext.append("\">Assemble date</label>");builderContext.appendNewLine();
                // The date value is registered before the input tag because it is used twice:
                // formatted for display in "value" and as a raw string in "valueId".
                final Long value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Long)PrimitiveAssociationSemantics.get(build, "assembleDate", null), new ValuePopulator() {
                  @Override
                  public void populate(final BoundValue boundValue, final ITemplateComponentProvider builderContext) {
                    // On submit the populator copies the posted Long onto the build's
                    // "assembleDate" property and records a field binding for it.
                    final BoundValue<Long> typedValue = boundValue;
                    PrimitiveAssociationSemantics.set(build, "assembleDate", typedValue.getParameterValue(Long.class));
                    typedValue.addFieldBinding(EntityFieldHandler.create(build.getId(), "assembleDate"));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate"), true), false);
                builderContext.appendIndent();builderContext.append("<input");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildAssembleDate"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate"))));
                builderContext.append("\"");
                // The field is read-only with a popup calendar config, so its text changes through
                // the calendar and the DateSelected handler rather than by typing.
                builderContext.append(" readonly=\"true\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" config=\"{popup: true}\" value=\"");
                // Same null-to-dash and time-zone formatting as the DateSelected handler, applied
                // to the registered value.
                builderContext.append(HtmlStringUtil.html((new _FunctionTypes._return_P1_E0<String, Long>() {
                  @Override
                  public String invoke(Long date) {
                    return (DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? 
                      "-" :
                      DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)
                    );
                  }
                }).invoke(value)));
                builderContext.append("\" valueId=\"");
                // valueId holds the raw Long converted to text by the typeConvertManager bean,
                // separate from the human-readable text in "value".
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
                builderContext.append("\"/><a class=\"calandar-ico\">&nbsp;</a>");builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");builderContext.appendNewLine();builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");builderContext.appendNewLine();builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();builderContext.increaseIndent();
              // The Ok and Cancel buttons use the widget names "saveBuild" and "cancelBuild" that
              // initEventHandlers binds to save and cancel.
              builderContext.appendIndent();builderContext.append("<button");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveBuild"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveBuild"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button\"");
              builderContext.append(">Ok</button>");builderContext.appendNewLine();
              builderContext.appendIndent();builderContext.append("<button");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelBuild"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelBuild"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button\"");
              builderContext.append(">Cancel</button>");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
  }


  public void save() {
    // The transaction pattern here is shared by cancel and showDlg: when the current thread
    // already runs in the executor's session, the body runs inside it and nothing is opened or
    // closed here.
    final ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the executor's session if the current thread already runs in it
    if (session != null && session == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      // Otherwise prolog supplies a session that is started before the body and handed back to
      // epilog in the finally block.
      session = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // intermediateCommit flushes changes pending in the current session, such as a build created
      // by showDlg, before the callback sees the build.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The callback receives the same entity showDlg stored, whether it was passed in or newly
      // created.
      onSave.invoke(build);
      // Both responses are queued only after the commit and callback succeed: first the dialog
      // widget is hidden, then this template is unloaded.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session opened by this call, so a joined session stays open for its
      // owner.
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }
  /**
   * Mirrors save in its transaction handling, but does not call the save callback.
   */
  public void cancel() {
    final ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // intermediateAbort discards changes still pending in the current session instead of
      // committing them.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // The dialog is hidden and the template unloaded just as in save.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }
  /**
   * Opens the dialog for an existing build, or for a new one when existingBuild is null; bundle is
   * used only in that second case.
   */
  public void showDlg(final Entity existingBuild, final Entity bundle, final _FunctionTypes._void_P1_E0<? super Entity> saveHandler) {
    final ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // With existingBuild null, for example showDlg(null, bundle, handler), a new element with an
      // empty name is created through the bundle's BuildsBundle instance; otherwise the given
      // entity is edited directly.
      build = (EntityOperations.equals(existingBuild, null))
        ? ((BuildsBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).createElement("", bundle)
        : existingBuild;
      // The handler is kept until save runs; a later showDlg call replaces both it and the build.
      onSave = saveHandler;
      // Responses are queued in order: load this template, make the dialog visible, then focus the
      // name input.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editBuildDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editBuildDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("buildName")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("buildName")).getWidgetId()));
    } catch (Throwable ex) {
      // Errors are handled as in save: by the executor when this call opened the transaction,
      // otherwise rethrown or wrapped.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only a session opened by this call is closed here.
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }
}
