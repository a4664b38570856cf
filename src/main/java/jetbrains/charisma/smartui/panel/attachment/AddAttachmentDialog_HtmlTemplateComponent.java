/*
 * Renders a hidden dialog with a file input and a Cancel button and handles the dialog's events.
 * showDlg stores the target issue, the optional comment wrapper and the callback in fields, then
 * refreshes the component and makes it visible. A later change event on the file input reads those
 * fields. showDlg must therefore run before a file is chosen. The new attachment goes to the
 * comment wrapper when there is one, or else to the issue, and the callback then receives it.
 * Cancel, and a successful upload, hide the dialog again.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog to attach a file: the chosen file becomes an attachment of the draft comment given to
 * showDlg, or else of the issue, and the callback gets it.
 */
public class AddAttachmentDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * issue, commentWrapper and onAttachmentAdd are set only by showDlg. The event handlers read
   * them later, on a separate request.
   */
  private Entity issue;
  private CommentWrapper commentWrapper;
  private _FunctionTypes._void_P1_E0<? super Entity> onAttachmentAdd;

  /**
   * Each constructor passes its arguments to TemplateComponent, with null for a missing controller
   * or parent. The last two use the template name "AddAttachmentDialog".
   */
  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddAttachmentDialog", templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "AddAttachmentDialog");
  }

  /**
   * Each call replaces the target and callback from any earlier call.
   */
  public void showDlg(Entity issue, CommentWrapper commentWrapper, _FunctionTypes._void_P1_E0<? super Entity> onAttachmentAdd) {
    this.issue = issue;
    this.commentWrapper = commentWrapper;
    this.onAttachmentAdd = onAttachmentAdd;
    // show runs after the fields are set, so the refreshed markup and the next handler see the new
    // target.
    show();
  }

  @Override
  protected void initEventHandlers() {
    // Runs when the file input fires its change event.
    addEventHandler(new TemplateEventHandler(getWidget("fileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The uploaded file is read as a DiskFileItem from the posted inputs.
        DiskFileItem item = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fileInput")).getWidgetId(), DiskFileItem.class);
        // With no file posted, nothing is created and the dialog stays open.
        if (item != null) {
          Entity attachment = IssueAttachmentImpl.constructor(item);
          // A comment wrapper takes priority over the issue. In that case the attachment is added
          // through the wrapper, not to the issue directly.
          if (commentWrapper != null) {
            commentWrapper.addAttachment(attachment);
          } else {
            ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attachment, issue);
          }
          // The callback is optional and runs after the attachment has been added.
          if (onAttachmentAdd != null) {
            onAttachmentAdd.invoke(attachment);
          }
          // The dialog is hidden only after a file has been handled.
          hide();
        }
      }
    }));
    // Cancel only hides the dialog. The stored fields keep their values until the next showDlg.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hide();
      }
    }));
  }

  /**
   * Queues a command response that sets the dialog element invisible.
   */
  private void hide() {
    Widget.addCommandResponseSafe(getWidget("addAttachmentDlg"), HtmlDialog.setVisible(getWidget("addAttachmentDlg").getWidgetId(), false));
  }

  /**
   * Queues a refresh of the whole component first, and only then the command that makes the dialog
   * visible. The rendered dialog starts with display: none, so it appears only through that
   * command.
   */
  private void show() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget("addAttachmentDlg"), HtmlDialog.setVisible(getWidget("addAttachmentDlg").getWidgetId(), true));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The refresh id is the "id" request parameter, or by default the labeled name of
    // addAttachmentDlg.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("addAttachmentDlg"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("addAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("addAttachmentDlg"))));
    // The dialog is rendered hidden. show and hide change its visibility through commands rather
    // than through this markup.
    builderContext.append("\" class=\"jt-panel jt-dialog\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Attach file</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\" name=\"");
    // The input's name is the labeled name of fileInput as read with POST, so the upload arrives
    // under that name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("fileInput"))));
    builderContext.append("\" cn=\"");
    builderContext.append(getRefPath("fileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("fileInput"))));
    builderContext.append("\" class=\"jt-input\"/>");
    builderContext.appendNewLine();
    // Registers the file input's posted name with the component. The name is the same one written
    // into the name attribute.
    registerInputValue(null, ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("fileInput"), true), false);
    // The Cancel button's cn path ties its click to the close handler in initEventHandlers.
    builderContext.append("<button cn=\"");
    builderContext.append(getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("close"))));
    builderContext.append("\" class=\"jt-button\">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
