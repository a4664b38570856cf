/*
 * Controls a hidden dialog for choosing a group's icon. showDlg stores the group and an optional
 * callback, re-renders the dialog and makes it visible. A change on the file input reads the
 * uploaded file. If the file is an image, it is stored, resized to the group icon limits and
 * linked as the group's icon; the callback then runs and the dialog hides. Close only hides the
 * dialog. The remove button is rendered here, but initEventHandlers registers no handler for it.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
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
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog to choose a group's icon: choosing an image file makes it the icon of the group given to
 * showDlg and calls the callback; the remove button is handled by the group editor.
 */
public class SelectGroupIconDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until showDlg runs; the upload handler links the new icon to whatever group is stored
   * here.
   */
  private Entity group;
  /**
   * Optional; null means nothing runs after an icon is set.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onIconAdd;

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectGroupIconDialog", templateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupIconDialog");
  }

  /**
   * Must be called before an upload can be handled, because the change handler reads both fields.
   * The fields are set before show, so the refresh it triggers already sees them.
   */
  public void showDlg(Entity group, _FunctionTypes._void_P1_E0<? super Entity> onIconAdd) {
    this.group = group;
    this.onIconAdd = onIconAdd;
    show();
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("fileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The uploaded file is read under the file widget's id. It is null when no file was
        // posted, and then nothing changes and the dialog stays open.
        DiskFileItem item = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fileInput")).getWidgetId(), DiskFileItem.class);
        if (item != null) {
          // Only types starting with "image/" are accepted. "image/png" passes, while
          // "application/pdf" or a missing type is ignored and leaves the group unchanged with the
          // dialog still open.
          if (item.getContentType() != null && item.getContentType().startsWith("image/")) {
            // Stores the upload as a persistent image file, which the next statement resizes to
            // UserGroupImpl.ICON_MAX_WIDTH by ICON_MAX_HEIGHT before it is linked.
            Entity image = PersistentImageFileImpl.constructor(item);
            ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(image, "PersistentFile")).resize(UserGroupImpl.ICON_MAX_WIDTH, UserGroupImpl.ICON_MAX_HEIGHT, image);
            // Sets the to-one "icon" link, replacing any icon the group had.
            DirectedAssociationSemantics.setToOne(group, "icon", image);
            if (onIconAdd != null) {
              onIconAdd.invoke(group);
            }
            // The dialog hides only after an accepted image; a rejected file leaves it visible.
            hide();
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hide();
      }
    }));
  }

  private void hide() {
    // Sends a client command that hides the dialog element without re-rendering it.
    Widget.addCommandResponseSafe(getWidget("addGroupIconDlg"), HtmlDialog.setVisible(getWidget("addGroupIconDlg").getWidgetId(), false));
  }

  private void show() {
    // The refresh comes first because the rendered div starts with display: none. Making it
    // visible before the refresh would let the new markup hide it again.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget("addGroupIconDlg"), HtmlDialog.setVisible(getWidget("addGroupIconDlg").getWidgetId(), true));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // A request parameter "id" overrides the default id, which is the full labeled input name for
    // "addGroupIconDlg". It is used both as the refresh id and as the div id, so refresh and the
    // visibility commands address the same element.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("addGroupIconDlg"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("addGroupIconDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("addGroupIconDlg"))));
    builderContext.append("\" class=\"jt-panel jt-dialog\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Group icon</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\" name=\"");
    // The file input's name is derived the same way as the name the change handler reads the
    // upload from.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("fileInput"))));
    builderContext.append("\" cn=\"");
    builderContext.append(getRefPath("fileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("fileInput"))));
    builderContext.append("\" class=\"jt-input\"/>");
    builderContext.appendNewLine();
    registerInputValue(null, ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("fileInput"), true), false);
    builderContext.append("<button cn=\"");
    builderContext.append(getRefPath("removeIcon"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("removeIcon"))));
    builderContext.append("\" class=\"jt-button\">Remove icon</button>");
    // Its click event is the one initEventHandlers binds to hide().
    builderContext.append("<button cn=\"");
    builderContext.append(getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("close"))));
    builderContext.append("\" class=\"jt-button\">Close</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
