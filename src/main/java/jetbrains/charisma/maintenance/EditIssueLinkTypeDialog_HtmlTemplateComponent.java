/*
 * Shows a dialog that edits or creates one issue-link-type entity and writes the user's changes
 * back into it. showDlg stores the entity and a save callback in fields, then queues commands that
 * re-render, load and show the dialog and focus its name input. renderTemplate emits the markup
 * and binds four inputs (name, outwardName, inwardName, directed) to the entity's fields through
 * ValuePopulators. The Save and Cancel buttons, and the methodCall_save and methodCall_cancel
 * event paths, lead to save() and cancel(), which commit or abort the pending changes and hide the
 * dialog. The three actions share one transaction pattern: they reuse the executor's session when
 * the current thread already holds it, and otherwise open and close their own.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds the edited entity and the save callback between requests. showDlg must run before a render
 * or a save, because both read these fields.
 */
public class EditIssueLinkTypeDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that receives the edited entity after save() has committed. Only showDlg assigns it,
   * and save() invokes it with no null check.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited. renderTemplate reads its fields as the initial input values, and the
   * populators write submitted values back into it. showDlg replaces it, and builds a new entity
   * when it is given null.
   */
  private Entity ilt;

  /**
   * The constructors differ only in which of controller, parent template and parameters they
   * receive. Each passes null to the superclass for the ones it lacks.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These last two constructors also fix the template name to "EditIssueLinkTypeDialog" instead of
   * taking it from the caller.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueLinkTypeDialog", templateParameters);
  }


  public EditIssueLinkTypeDialog_HtmlTemplateComponent() {
    super(null, null, "EditIssueLinkTypeDialog");
  }

  /**
   * Registers four handlers in two pairs. A click on the "save" or "cancel" widget and the named
   * event paths methodCall_save and methodCall_cancel reach the same two methods, so a button and
   * a named call behave alike.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Supplies the executor that save, cancel and showDlg read first thing. All three dereference
   * it, so it must exist before any of them runs.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reads the id parameter, with the labeled input name of editIssLinkTypeDialog as the fallback
    // argument. Registering it as the refresh element id lets later refresh commands target the
    // root div rendered below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, no further markup is emitted for this call. The refresh
    // element id is still set, because it was assigned first.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The root div follows the pattern that every widget element below repeats: a cn attribute
    // with the widget's ref path, the template parameter attributes, and an HTML-escaped id from
    // checkId. Event handlers and getWidget lookups refer to these same widget names.
    builderContext.appendIndent();builderContext.append("<div");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("editIssLinkTypeDialog")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog"))));builderContext.append("\"");builderContext.append(" class=\"jt-panel jt-dialog\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-tools\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Empty anchor for the "getFocus" widget; it renders no visible content.
    builderContext.appendIndent();builderContext.append("<a");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("getFocus")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));builderContext.append("\"");builderContext.append(" class=\"jt-dialod-focus\"");builderContext.append(" href=\"javascript:void(0)\"></a>");builderContext.appendNewLine();
    // Close anchor for the "closeEditIssLinkTypeDialog" widget. initEventHandlers attaches nothing
    // to it, unlike save and cancel.
    builderContext.appendIndent();builderContext.append("<a");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("closeEditIssLinkTypeDialog")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditIssLinkTypeDialog"))));builderContext.append("\"");builderContext.append(" class=\"jt-dialog-close\"");builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-title\">Edit Issue Link Type</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-wrapper\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");builderContext.append(" class=\"jt-panel\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The required class only styles the field pair. save() performs no check that the name is
    // filled in.
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The label's for attribute is computed from the id parameter with the name input's labeled
    // name as fallback, so that it points at the input rendered on the next line.
    builderContext.appendIndent();builderContext.append("<label");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("nameLabel")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")));builderContext.append("\">Name</label>");builderContext.appendNewLine();
    // The value is whatever registerInputValue returns for a BoundValue that holds the entity's
    // current name plus a populator, given the posted parameter for this input. The result is
    // HTML-escaped into the value attribute. Registering the binding here is what lets a later
    // submission write the field back through the populator.
    builderContext.appendIndent();builderContext.append("<input");builderContext.append((" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")))) + "\"");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("name")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" type=\"text\" value=\"");builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)PrimitiveAssociationSemantics.get(ilt, "name", String.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        // Runs when a submitted value is applied. It stores the string in the entity's name field
        // and records a field binding keyed by the entity id and the field name. It reads the ilt
        // field at that time, so it targets whichever entity showDlg last stored.
        PrimitiveAssociationSemantics.set(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt, "name", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), true), false)));builderContext.append("\"/>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<label");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("outwardNameLabel")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardNameLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")));builderContext.append("\">Outward Name</label>");builderContext.appendNewLine();
    // Same binding as the name input, for the outwardName field. save() may also copy this value
    // into inwardName.
    builderContext.appendIndent();builderContext.append("<input");builderContext.append((" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")))) + "\"");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("outwardName")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" type=\"text\" value=\"");builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)PrimitiveAssociationSemantics.get(ilt, "outwardName", String.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        // Writes the submitted outward name into the current entity and records the matching field
        // binding.
        PrimitiveAssociationSemantics.set(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt, "outwardName", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt.getId(), "outwardName"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"), true), false)));builderContext.append("\"/>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inward-name label is shown as inline-block only when the stored directed flag is true,
    // and hidden with display none otherwise. The flag is read once at render time, so the
    // visibility reflects the entity's state when rendered, not the checkbox's current state in
    // the page.
    builderContext.appendIndent();builderContext.append("<label");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("inwardNameLabel")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardNameLabel"))));builderContext.append("\"");builderContext.append(" style=\"display: ");builderContext.append((((Boolean)PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)) ? "inline-block" : "none"));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")));builderContext.append("\">Inward Name</label>");builderContext.appendNewLine();
    // The input gets the same directed-based visibility as its label, but is still bound and
    // submitted when hidden. For an undirected type left empty, save() fills inwardName from
    // outwardName.
    builderContext.appendIndent();builderContext.append("<input");builderContext.append((" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")))) + "\"");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("inwardName")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" style=\"display: ");builderContext.append((((Boolean)PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)) ? "inline-block" : "none"));builderContext.append("\"");builderContext.append(" type=\"text\" value=\"");builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)PrimitiveAssociationSemantics.get(ilt, "inwardName", String.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        // Stores the submitted inward name into the current entity and records the field binding
        // for inwardName.
        PrimitiveAssociationSemantics.set(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt, "inwardName", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt.getId(), "inwardName"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"), true), false)));builderContext.append("\"/>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<label");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("directedLabel")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directedLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed")));builderContext.append("\">Directed</label>");builderContext.appendNewLine();
    // For the checkbox, the registered value is passed through InputUtil.toBoolean, and
    // checked="checked" is emitted only when that gives true. No value attribute is written.
    builderContext.appendIndent();builderContext.append("<input");builderContext.append((" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed")))) + "\"");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("directed")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" type=\"checkbox\"");if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean)PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        // Reads the submitted parameter as a primitive boolean and stores it in the entity's
        // directed field as a Boolean, with a field binding for directed.
        PrimitiveAssociationSemantics.set(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt, "directed", __bv.getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditIssueLinkTypeDialog_HtmlTemplateComponent.this.ilt.getId(), "directed"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed"), true), false))) {builderContext.append(" checked=\"checked\"");}builderContext.append("/>");builderContext.appendNewLine();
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
    builderContext.appendIndent();builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");builderContext.append(" class=\"jt-panel\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<button");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("save")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));builderContext.append("\"");builderContext.append(" class=\"jt-button\"");builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The button text depends on whether the entity is still new. For example, showDlg(null, cb)
    // builds a fresh entity, so the button reads "Create"; an entity that already exists gives
    // "Save".
    if (EntityOperations.isNew(ilt)) {
      builderContext.appendIndent();builderContext.append("Create");builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();builderContext.append("Save");builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</button>");builderContext.appendNewLine();
    // Cancel button for the "cancel" widget, which initEventHandlers routes to cancel().
    builderContext.appendIndent();builderContext.append("<button");builderContext.append(((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cancel")) + "\""));HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));builderContext.append("\"");builderContext.append(" class=\"jt-button\"");builderContext.append(">Cancel</button>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    
  }

  /**
   * Within a transaction, fills in the inward name for undirected types and commits the pending
   * changes. It then queues a command that hides the dialog and passes the entity to the stored
   * callback. Because the commit comes first, the callback receives an entity whose edits are
   * already committed in the session.
   */
  public void save() {
    // Session handling shared with cancel and showDlg. If the thread's session is the executor's
    // own session, the work runs inside it and useExecutor stays false. Otherwise prolog opens a
    // session, and this call owns its start, error handling and epilog.
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if ((transientSession != null) && (transientSession == transactionExecutor.getSession())) {
      useExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      // start is called only on a session this call opened through prolog; a reused session is
      // left as it is.
      if (useExecutor) {transactionExecutor.start();}
      // An undirected link type needs no separate inward name. StringUtils.isEmpty treats both
      // null and "" as empty. Example: directed false, outwardName "relates to", inwardName ""
      // leads to inwardName becoming "relates to". A non-empty inward name, or a directed type, is
      // left unchanged.
      if (!((Boolean)PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)) && StringUtils.isEmpty(((String)PrimitiveAssociationSemantics.get(ilt, "inwardName", String.class, null)))) {
        PrimitiveAssociationSemantics.set(ilt, "inwardName", ((String)PrimitiveAssociationSemantics.get(ilt, "outwardName", String.class, null)), String.class);
      }
      
      // Commits the pending changes of the current transient session, including the values the
      // populators wrote and the copy made just above.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Looks up the dialog widget by the editIssLinkTypeDialog parameter and queues a command
      // that sets it invisible. This runs only when the commit did not throw.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), false));
      // Invoked last, after commit and hide, so any failure in the callback goes to the same catch
      // block.
      onSave.invoke(ilt);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Closes the session opened by prolog, on success and on failure alike. A reused session is
      // left for its owner to close.
      if (useExecutor) {transactionExecutor.epilog(transientSession);}
    }
  }

  /**
   * Discards the pending changes of the current transient session, so edits made through the
   * inputs are dropped, then queues the command that hides the dialog. onSave is not called. It
   * uses the same session reuse and error handling as save().
   */
  public void cancel() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if ((transientSession != null) && (transientSession == transactionExecutor.getSession())) {
      useExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {transactionExecutor.start();}
      
      // Aborting here also drops any entity that showDlg built for a null argument, if it was not
      // committed before.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // The hide command is queued only after the abort returns without an exception.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExecutor) {
        // On a session this call opened, the executor handles the failure and a DoNothingException
        // is thrown in its place.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Only a session that this call opened is closed here.
      if (useExecutor) {transactionExecutor.epilog(transientSession);}
    }
  }

  /**
   * Prepares and opens the dialog. It picks or creates the entity, stores it and the callback,
   * then queues refresh, load and show commands plus a script that focuses the name input. Both
   * fields must be assigned before the refresh command renders the template, since rendering reads
   * ilt.
   */
  public void showDlg(Entity _ilt, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // Same reuse test as in save: a thread session equal to the executor's session is used as is,
    // without prolog or epilog.
    if ((transientSession != null) && (transientSession == transactionExecutor.getSession())) {
      useExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {transactionExecutor.start();}
      // A null argument means "create": the check goes through EntityOperations.equals instead of
      // ==, and a new entity is built through IssueLinkTypeImpl.constructor(). The new entity
      // makes renderTemplate label the button "Create".
      if (EntityOperations.equals(_ilt, null)) {
        _ilt = IssueLinkTypeImpl.constructor();
      }
      
      // Overwrites any entity and callback from an earlier showDlg. The populators read these
      // fields when they run, not when they were created.
      ilt = _ilt;
      onSave = _onSave;
      // The refresh command makes the template render again, so the inputs show the values of the
      // entity just stored.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The load command is queued after refresh, before the dialog is made visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // Shows the dialog widget found through the editIssLinkTypeDialog parameter; this is the
      // same lookup that save and cancel use to hide it.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), true));
      
      // Builds script text with ContentBuilder and adds it as an eval response, queued after the
      // refresh, load and show commands. The name widget's id is wrapped by
      // BaseHtmlStringUtil.stringLiteral so that it sits inside the script as a quoted literal.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          // focus the name input once the dialog is shown
          builderContext.appendIndent();builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");builderContext.append((BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "name")))));builderContext.append("\", []).focus();");builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      
    } catch (Throwable ex) {
      // Errors on an owned session go to the executor and become a DoNothingException. Errors on a
      // reused session are rethrown, with checked exceptions wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Ends the session only when prolog opened it in this call, after success or failure.
      if (useExecutor) {transactionExecutor.epilog(transientSession);}
    }
  }

}
