/*
 * Renders and drives an "Edit Attachment" dialog for one issue attachment. The dialog has a
 * permitted-group combo box (shown only to non-guest users), a text field for the new base name,
 * and Delete, Update and Cancel buttons. showDlg stores the issue, the attachment and an onSave
 * callback in fields, then queues responses that refresh, load, show and focus the dialog. update,
 * remove and the combo's data loader all read those fields, so showDlg has to run first. Every
 * public action uses the same transaction wrapper: it opens, starts and closes its own session
 * through the executor only when the thread is not already inside the executor's session.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UpdateAttachmentDialog_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent  {

  
  /**
   * Constructors differ only in which of action controller, parent component and parameters they
   * pass on; the missing ones go to the superclass as null.
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit template name, the component registers itself under
   * "UpdateAttachmentDialog".
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateAttachmentDialog", templateParameters);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "UpdateAttachmentDialog");
  }
  /**
   * Callback that update runs with the edited attachment once the new name and group are written;
   * it stays null until showDlg assigns it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Issue that owns the attachment; remove uses it when no comment wrapper is supplied, and the
   * group loader uses its project to pick the groups.
   */
  private Entity issue;
  /**
   * Attachment being edited; rendering, the access checks and every write read it, so it must be
   * set by showDlg before the dialog is rendered or submitted.
   */
  private Entity attachment;
  /**
   * Two routes reach update: a click on the updateFile button and the methodCall_update event
   * path. The combo's Load event asks for the group list and gets back JavaScript to evaluate.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("updateFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("updAttPermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip request parameters are passed through to the loader, and its script
        // text is returned as an eval command response.
        String data = getupdAttPermittedGroupData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_update")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_remove")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.remove();
      }
    });
  }
  /**
   * Every action method reads this executor to decide whether it must open its own session or join
   * the one already on the thread.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Writes the dialog markup into builderContext; the nesting is tools bar, title, a centre block
   * with the form fields, and a south block with the buttons.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element id comes from the "id" template parameter, with the labeled input name of
    // updateAttachmentDlg given as the fallback argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg"));
    // The refresh element id is recorded before the hidden check, so a later refresh from showDlg
    // can target this element even when it renders hidden.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, that call has taken over the output and none of the
    // dialog markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateAttachmentDlg"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the element id and HtmlStringUtil.html escapes it before it goes into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg"))));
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
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeUpdateAttachmentDlg"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeUpdateAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Edit Attachment");
    builderContext.appendNewLine();
    
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    // The current user is resolved and passed twice, as the instance and as the argument of
    // isGuest; guests skip the whole group block and see only the name field and buttons.
    if (!((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroupLabel"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")));
      builderContext.append("\">Visible for Group</label>");
      builderContext.appendNewLine();
      
      // The attachment's current permittedGroup is registered as the combo's input value under its
      // posted parameter name, and the value handed back is what the combo renders.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne(attachment, "permittedGroup")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroup"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A missing group adds the "empty" class to the input, so it gets the empty styling that
      // matches the "All Users" entry in the loaded list.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The shown text is "All Users" when no group is set, otherwise the group's name, with "All
      // Users" also used as the fallback when the name attribute has no value.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Users" : (String)new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      // valueId repeats the converted group value so the client combo knows the selected id as
      // well as its display text.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      builderContext.append("");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileUploadLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUploadLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload")));
    builderContext.append("\">New Name</label>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newName"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The field starts with the attachment's base name, read through the PersistentFile class, and
    // is registered as an input value so the posted text can be read back by update.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((PersistentFileImpl)DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).getBaseName(attachment)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteFile"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteFile"))));
    builderContext.append("\"");
    // Delete is only disabled in the markup when DELETE access is missing; remove checks the same
    // DELETE permission again on the server before doing anything.
    if (!IssueAttachmentImpl.checkAccess(attachment, OperationImpl.DELETE.get())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button floatLeft\"");
    builderContext.append(" name=\"");
    // The button's name attribute carries the attachment's name, escaped, with null as the
    // fallback when the attribute has no value.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    builderContext.append("\"");
    builderContext.append(">Delete File</button>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateFile"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    // This button's click is bound to update in initEventHandlers through the updateFile widget.
    builderContext.append(">Update</button>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelUpdFile"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelUpdFile"))));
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
   * Opens the dialog for the given attachment. The state is only stored after the UPDATE check,
   * and then the dialog is refreshed, loaded, shown and the group combo is focused.
   */
  public void showDlg(final Entity issue, final Entity attachment, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // When the thread has no session, or one that is not the executor's, this call owns the
    // transaction: prolog opens it and useExecutor switches on start, exception handling and
    // epilog. Otherwise the call runs inside the caller's session and leaves its lifecycle to the
    // caller.
    if (((transientSession == null) || (transientSession != transactionExecutor.getSession()))) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // While the component takes part in a long transaction, the call returns at once, so the
      // fields keep their old values and nothing is shown.
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      // The UPDATE permission on the passed attachment gates the dialog; the message is the text
      // given for a refusal.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.checkAccess(attachment, OperationImpl.UPDATE.get());
        }
      }, "You can't update this attachment.");
      // The fields are assigned only after the access check, so a refused call leaves the
      // previously shown attachment, issue and callback in place.
      this.attachment = attachment;
      this.issue = issue;
      this.onSave = onSave;
      // Refresh comes before setVisible, so the dialog is re-rendered with the new attachment's
      // name and group before it is made visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when prolog ran in this call, and it gets the session that prolog
      // returned.
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  
  /**
   * Reads the posted name and group, validates the name, writes both onto the attachment, hides
   * the dialog and then hands the attachment to onSave.
   */
  public void update() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (((transientSession == null) || (transientSession != transactionExecutor.getSession()))) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Inside a long transaction the submission is ignored and the dialog stays as it is.
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      // The permission is checked again on submit, not only when the dialog opens.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.checkAccess(attachment, OperationImpl.UPDATE.get());
        }
      }, "You can't update this attachment.");
      // Surrounding whitespace is trimmed, so "  report.pdf " becomes "report.pdf". A missing
      // value trims to null, which isEmpty also treats as empty.
      String value = StringUtils.trim(ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), String.class));
      // For an empty name the field is highlighted with "Name is required" and the method returns
      // before any write, leaving the dialog open.
      if (StringUtils.isEmpty(value)) {
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), "Name is required", true, true));
        return;
      }
      // Names with a path separator are refused: "docs/a.txt" and "docs\a.txt" both fail here,
      // while "a.txt" passes.
      if (value.contains("/") || value.contains("\\")) {
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), "Name can't contain symbols \"/\" or \"\\\"", true, true));
        return;
      }
      // The group is taken from the combo as an Entity and set only after both name checks pass,
      // so a rejected name changes neither the group nor the name.
      DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")).getWidgetId(), Entity.class));
      ((PersistentFileImpl)DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).setBaseName(value, attachment);
      // The dialog is hidden before onSave runs, and onSave must already have been set by showDlg.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
      onSave.invoke(attachment);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  
  /**
   * Throws away pending changes and hides the dialog; unlike the other actions it does no access
   * or long-transaction check.
   */
  public void cancel() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (((transientSession == null) || (transientSession != transactionExecutor.getSession()))) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // intermediateAbort on the current transient session drops changes not yet saved in that
      // session, and the request goes on in the same session.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  
  /**
   * Deletes the attachment only when DELETE access is granted. Without it the method does nothing,
   * with no message and no change to the dialog.
   */
  public void remove() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (((transientSession == null) || (transientSession != transactionExecutor.getSession()))) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      if (IssueAttachmentImpl.checkAccess(attachment, OperationImpl.DELETE.get())) {
        // A "commentWrapper" template parameter, when present, takes the removal; otherwise the
        // attachment is removed from the stored issue through the Issue class.
        if (((CommentWrapper)this.getTemplateParameters().get("commentWrapper")) != null) {
          ((CommentWrapper)this.getTemplateParameters().get("commentWrapper")).removeAttachment(attachment);
        } else {
          ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);
        }
        // The parent component is refreshed so the view that lists the attachments is rendered
        // again without it, and then this dialog is hidden.
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  
  /**
   * Builds the JavaScript that fills the group combo: an array of entries for the project's sorted
   * visibility groups, then a call that passes the array to the combo's update.
   */
  public String getupdAttPermittedGroupData(final String prefix, final Integer skip) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (((transientSession == null) || (transientSession != transactionExecutor.getSession()))) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The groups come from the issue's project, so the issue field set by showDlg must be
      // present before the combo loads.
      final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"));
      final boolean remote = false;
      final int step = 20;
      // from stays 0 and to starts at the full size, so the skip and take below cover the whole
      // list; with 7 groups, skip 0 then take 7 returns all 7.
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // emptyValue is a fixed non-empty string, so the array always starts with the "All
          // Users" entry, whose id is empty and which is marked empty.
          String emptyValue = "All Users";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Clearing first after the "All Users" entry makes every group entry get a leading
            // comma, for example [{All Users},{Dev},{QA}].
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Text and id go through stringLiteral so quotes or backslashes in a group name cannot
            // end the JavaScript string early.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The entry id is produced by the typeConvertManager bean, looked up through
            // ServiceLocator for each group.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The script finds the combo on the client by this component's updAttPermittedGroup
          // widget id and calls update on it with the array built above.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updAttPermittedGroup"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
}
