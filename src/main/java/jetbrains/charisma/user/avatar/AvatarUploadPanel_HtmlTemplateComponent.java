/*
 * Renders an avatar upload panel as HTML and handles changes to its file input. When a file is
 * chosen, the change handler deletes any file entity this panel uploaded before, builds a new
 * persistent file from the upload, resizes it and refreshes the panel. A file whose content type
 * is not an image instead gets a JavaScript response that marks the input with an error.
 * renderTemplate calls getAvatarFile, which prefers the uploaded file and otherwise uses the file
 * behind the "user" parameter's FileAvatar, to decide whether to show a preview. The avatarFile
 * field is the state the handler and the rendering share.
 */
package jetbrains.charisma.user.avatar;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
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
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AvatarUploadPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Entity uploaded through this panel; null until an image is uploaded or the field is set by
   * append$AvatarFile or set$AvatarFile. While null, getAvatarFile falls back to the user's stored
   * avatar file.
   */
  private Entity avatarFile;
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "AvatarUploadPanel", with no action controller and no parent component.
   */
  public AvatarUploadPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AvatarUploadPanel", templateParameters);
  }

  public AvatarUploadPanel_HtmlTemplateComponent() {
    super(null, null, "AvatarUploadPanel");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is bound to the "change" event of the widget labeled "avatarFileInput", so it
    // runs each time the user picks a file.
    this.addEventHandler(new TemplateEventHandler(getWidget("avatarFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the uploaded file posted under the input's widget id; when nothing was posted the
        // result is null and the handler does nothing.
        DiskFileItem item = (DiskFileItem)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("avatarFileInput")).getWidgetId(), DiskFileItem.class);
        if (item != null) {
          // Only the content type's prefix is checked: "image/png" takes this branch, while
          // "application/pdf" goes to the error branch.
          if (item.getContentType().startsWith("image/")) {
            // Deletes the entity from the previous upload so a second upload does not leave the
            // first file behind; when the field is null the user's existing avatar file is not
            // touched.
            if (!(EntityOperations.equals(avatarFile, null))) {
              EntityOperations.remove(avatarFile);
            }
            avatarFile = PersistentFileImpl.constructor(item);
            ((jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl)DnqUtils.getPersistentClassInstance(avatarFile, "PersistentFile")).resize(60, 60, true, avatarFile);
            // Re-renders the panel through its refresh element, so the preview shows the new file.
            Widget.addCommandResponseSafe(AvatarUploadPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AvatarUploadPanel_HtmlTemplateComponent.this));
          } else {
            // Sends script that first clears any earlier highlight on the file input and then
            // highlights it with the error message.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                // The widget id is escaped as a string literal, so it stays valid inside the
                // quoted argument of findGlobal.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avatarFileInput"))));
                builderContext.append("\", []).unHighlight();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avatarFileInput"))));
                builderContext.append("\", []).highlight(\"Uploaded file is not an image\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, AvatarUploadPanel_HtmlTemplateComponent.this)));
          }
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // getAvatarFile uses this executor to decide whether to run inside the thread's current
    // session or to open its own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this for chaining; unlike the change handler, it does not delete an
   * entity held earlier.
   */
  public AvatarUploadPanel_HtmlTemplateComponent append$AvatarFile(Entity avatarFile) {
    this.avatarFile = avatarFile;
    return this;
  }

  @Override
  protected void onEnter() {
    // Defaults "active" to false when the caller did not supply it. The class attribute later adds
    // the active style only when the value is Boolean.TRUE.
    if (getTemplateParameters().get("active") == null) {
      getTemplateParameters().put("active", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Takes the "id" parameter, or falls back to the full labeled name of "uploadPanel". It is
    // registered as the refresh element, so HtmlTemplate.refresh replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden has rendered the panel in its hidden form, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel"))));
    builderContext.append("\"");
    // For example, active=true yields class="jt-panel jt-panel-active", while false or any other
    // value yields class="jt-panel".
    builderContext.append(" class=\"jt-panel" + (Boolean.TRUE.equals(((AvatarUploadPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("active")) ? " jt-panel-active" : "") + "\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Upload a picture</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The preview block is rendered only when getAvatarFile finds an uploaded file or a file
      // behind the user's FileAvatar.
      if (!(EntityOperations.equals(((AvatarUploadPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAvatarFile(), null))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // Builds the persistent file's URL and HTML-escapes it for the src attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(((AvatarUploadPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAvatarFile(), null, null, true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(60));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(60));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Your Gravatar"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Your Gravatar"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" type=\"file\"");
    builderContext.append(" name=\"");
    // The name is the input's full labeled name, which must match the name registered below so the
    // posted file can be read back in the change handler.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("avatarFileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the file input with the component under the same labeled name used for its name
    // attribute.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"), true), false);

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"light\"");
    builderContext.append(">");
    builderContext.append("You can upload a JPG, GIF, PNG or ICO file. It will be automatically resized to 60x60 pixels.");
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

  public Entity getAvatarFile() {
    // If the thread already has a session and it is the executor's session, the lookup runs in it
    // directly. Otherwise prolog opens a session, start begins work, and epilog in the finally
    // block closes it on both success and failure.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Resolution order: the uploaded avatarFile first; else, if the user's "avatar" link is a
      // FileAvatar, its "file" link; else null. For example, with no upload and an avatar of
      // another type, the result is null and no preview is drawn.
      Entity file = null;
      if (!(EntityOperations.equals(avatarFile, null))) {
        file = avatarFile;
      } else if (DnqUtils._instanceOf(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "avatar"), "FileAvatar")) {
        file = AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "avatar"), "FileAvatar"), "file");
      }
      return file;
    } catch (Throwable ex) {
      // When this method opened the session, the failure goes to the executor's handler and is
      // replaced by DoNothingException. Otherwise runtime exceptions are rethrown unchanged and
      // checked ones are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the field directly, with no transaction and no fallback to the user's avatar; returns
   * null for a null instance.
   */
  static public Entity get$AvatarFile(AvatarUploadPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.avatarFile;
    }
    return null;
  }

  /**
   * Assigns the field and returns the assigned value; for a null instance it assigns nothing and
   * returns null.
   */
  static public Entity set$AvatarFile(AvatarUploadPanel_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.avatarFile = value;
    }
    return null;
  }
}
