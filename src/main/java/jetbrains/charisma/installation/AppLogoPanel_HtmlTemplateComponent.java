/*
 * Renders a panel that shows the current application logo next to a file input, and handles
 * uploads of a replacement logo through that input's change event. A caller supplies the metadata
 * entity amd and the onSubmit callback before use, through the chainable append$ methods or the
 * static set$ accessors. renderTemplate reads amd to build the image source. The change handler
 * reads the uploaded file and checks that its content type starts with "image/". An image is
 * stored as a persistent image entity, resized to LOGO_MAX_WIDTH by LOGO_MAX_HEIGHT, handed to
 * onSubmit, and the panel is then refreshed; any other file makes the client highlight the input
 * with an error message.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings(value = {"UnusedDeclaration", "CheckReturnValue", "SpellCheckingInspection"})
public class AppLogoPanel_HtmlTemplateComponent extends TemplateComponent {
  // Callback that receives the new image entity after it has been resized. The change handler
  // calls it without a null check, so it must be set before an image upload arrives.
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  // Entity passed to ApplicationMetaDataImpl.getLogoUrl while rendering, so it must be set before
  // renderTemplate runs.
  private Entity amd;

  // The constructors differ only in which of the action controller and parent they pass; they pass
  // null for whichever one they omit.
  public AppLogoPanel_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public AppLogoPanel_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public AppLogoPanel_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController,null, templateName, templateParameters);

  }

  public AppLogoPanel_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  // Without a template name, these constructors use "AppLogoPanel".
  public AppLogoPanel_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "AppLogoPanel", templateParameters);

  }

  public AppLogoPanel_HtmlTemplateComponent() {
    super(null, null, "AppLogoPanel");

  }

  // Registers one handler, keyed by the event name that the logoFileInput widget produces for
  // "change".
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("logoFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted value of the file input, found by its widget id, as a DiskFileItem.
        // When no file arrived it is null and the handler does nothing.
        DiskFileItem item = ControllerOperations.getLabeledInputValue(AppLogoPanel_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("logoFileInput")).getWidgetId(), DiskFileItem.class);
        if (item != null) {
          // The decision rests on the content type sent with the upload, not on the file bytes:
          // "image/png" takes this branch, while "application/pdf" takes the error branch.
          if (item.getContentType().startsWith("image/")) {
            // The image is resized before onSubmit runs, so the callback always receives the
            // resized version.
            Entity image = PersistentImageFileImpl.constructor(item);
            ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(image, "PersistentFile")).resize(ApplicationMetaDataImpl.LOGO_MAX_WIDTH, ApplicationMetaDataImpl.LOGO_MAX_HEIGHT, image);
            AppLogoPanel_HtmlTemplateComponent.this.onSubmit.invoke(image);
            // Queues a refresh of this component, which runs renderTemplate again and so reads the
            // logo URL from amd afresh.
            Widget.addCommandResponseSafe(AppLogoPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AppLogoPanel_HtmlTemplateComponent.this));
          } else {
            // not an image: mark the file input with an error on the client
            AppLogoPanel_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // The generated script first clears any earlier highlight on the input and then sets
              // the new error. Because of this order, repeated bad uploads leave exactly one mark.
              // The widget id goes through stringLiteral so it can sit inside the double-quoted
              // JavaScript string.
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "logoFileInput"))));
                builderContext.append("\", []).unHighlight();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "logoFileInput"))));
                builderContext.append("\", []).highlight(\"Uploaded file is not an image\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, AppLogoPanel_HtmlTemplateComponent.this)));
          }
        }
      }
    }));
  }

  // Component actions, including the upload handler, run through an InheritTransactionExecutor.
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  // Sets the field and returns this so the setters can be chained.
  public AppLogoPanel_HtmlTemplateComponent append$OnSubmit(final _FunctionTypes._void_P1_E0<? super Entity> onSubmit) {
    this.onSubmit = onSubmit;
    return this;
  }

  public AppLogoPanel_HtmlTemplateComponent append$Amd(final Entity amd) {
    this.amd = amd;
    return this;
  }

  // The root id comes from the "id" request parameter, or falls back to the full labeled name of
  // changeLogoPanel. It is also registered as the refresh element, so a refresh replaces this
  // outer div. If tryRenderHidden handles the render, nothing further is written.
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeLogoPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId runs on the same "id"/changeLogoPanel pair used for the refresh id above, so the
    // written id matches the refreshed element.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // Looks up the logo URL for amd through its ApplicationMetaData persistent class and
    // HTML-escapes it for the attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).getLogoUrl(amd)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The width and height attributes use the same constants as the resize in the upload handler,
    // so the preview box matches the stored size.
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Current application logo"));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    // The name attribute comes from the posted parameter for the input's full labeled name, the
    // same name the change handler later reads.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoFileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the file input's posted parameter name with the current component, giving null as
    // the value.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The help text repeats the two size constants, so it stays in step with the resize limits.
    builderContext.append("You can upload a JPG, GIF or PNG file. Your picture will be automatically resized to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" x ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" pixels");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Each closing tag pairs with an earlier increaseIndent, so the indentation ends where it
    // started.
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

  // The static accessors tolerate a null instance: get$ returns null, and set$ stores nothing and
  // returns null.
  public static _FunctionTypes._void_P1_E0<? super Entity> get$OnSubmit(AppLogoPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.onSubmit;
    }
    return null;
  }

  // Returns the stored value, so the call can be used as an expression.
  public static _FunctionTypes._void_P1_E0<? super Entity> set$OnSubmit(AppLogoPanel_HtmlTemplateComponent instance, _FunctionTypes._void_P1_E0<? super Entity> value) {
    if (instance != null) {
      instance.onSubmit = value;
      return value;
    }
    return null;
  }

  // Same null-tolerant read as get$OnSubmit, for amd.
  public static Entity get$Amd(AppLogoPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.amd;
    }
    return null;
  }

  // Same null-tolerant write as set$OnSubmit, for amd.
  public static Entity set$Amd(AppLogoPanel_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.amd = value;
      return value;
    }
    return null;
  }
}
