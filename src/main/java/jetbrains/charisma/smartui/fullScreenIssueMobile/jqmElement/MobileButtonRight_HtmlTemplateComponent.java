/*
 * Renders a right-aligned mobile button as three nested span elements whose classes and inline
 * style come from template parameters. onEnter defaults show to false, the before-render handler
 * turns show and style into cssStyle, and renderTemplate writes the markup from that field, the
 * text, icon and customCssClass parameters and the theme from MobileUtil. A missing text parameter
 * switches the outer span to its no-text class variants and leaves the icon span empty.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.jqmElement;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class MobileButtonRight_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Inline style computed by the before-render handler from show and style, then written
   * HTML-escaped into the outer span's style attribute.
   */
  private String cssStyle;
  
  public MobileButtonRight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a controller or parent use the fixed template name MobileButtonRight.
   */
  public MobileButtonRight_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileButtonRight", templateParameters);
  }

  public MobileButtonRight_HtmlTemplateComponent() {
    super(null, null, "MobileButtonRight");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // show is cast to Boolean and unboxed, so it must be non-null here, and style is appended
        // after a space when present. Example: show true with style "color:red" gives
        // "display:block; color:red", and show false with no style gives "display:none;".
        cssStyle = ((Boolean) getTemplateParameters().get("show") ? "display:block;" : "display:none;") + (getTemplateParameters().get("style") != null ? " " + (String) getTemplateParameters().get("style") : "");
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Without this default, a missing show parameter would make the unboxing in the before-render
    // handler throw a NullPointerException.
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }

  @SuppressWarnings("rawtypes")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same pair, the "id" key and the full labeled input name of btn, is passed to checkId
    // when the id attribute is written, so the refresh element id and the written id come from the
    // same inputs.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("btn"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method ends here and none of the button markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("btn"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("btn"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // A missing text parameter selects m-btn-notext-right here and also adds ui-btn-icon-notext on
    // the next segment, so an icon-only button gets both classes.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text") == null ? "m-btn-notext-right" : "m-btn-right");
    builderContext.append(" ");
    // Example: with theme t and no text this segment reads "ui-btn ui-btn-corner-all ui-shadow
    // ui-btn-up-t ui-btn-icon-notext".
    builderContext.append("ui-btn ui-btn-corner-all ui-shadow ui-btn-up-" + MobileUtil.getTheme() + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text") == null ? " ui-btn-icon-notext" : ""));
    builderContext.append(" ");
    // An absent customCssClass yields an empty string, leaving a trailing space in the class
    // attribute.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customCssClass") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customCssClass") : "");
    builderContext.append("\"");
    builderContext.append(" style=\"");
    builderContext.append(HtmlStringUtil.html(cssStyle));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"ui-btn-inner ui-btn-corner-all\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"");
        builderContext.append("ui-icon ui-icon-shadow" + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("icon") != null ? " ui-icon-" + (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("icon") : ""));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // Label text is HTML-escaped and written only when present, inside the icon span.
          if ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text") != null) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")));
            builderContext.appendNewLine();
          }
        }
        {
          // Each increaseIndent above is matched by one decreaseIndent before its closing tag, so
          // after the three closing spans the indent is back where the outer span started.
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
