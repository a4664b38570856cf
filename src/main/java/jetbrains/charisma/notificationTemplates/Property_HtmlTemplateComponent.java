/*
 * Renders a text value as two nested, inline-styled divs: the outer one sets padding, a smaller
 * font and a light background, and the inner one wraps long words and hides overflow. The optional
 * "backgroundColor" and "foregroundColor" template parameters override the outer background and
 * set the inner text colour. The "text" parameter is the content.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Property_HtmlTemplateComponent extends TemplateComponent {
  public Property_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Property_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Property_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Property_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name fix it to "Property".
   */
  public Property_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Property", templateParameters);
  }

  public Property_HtmlTemplateComponent() {
    super(null, null, "Property");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"");
    // The custom colour comes after the default background so it wins, and it is marked
    // !important. For example, backgroundColor "#FFE0E0" gives
    // "...background-color:#F9F9FA;background-color:#FFE0E0!important", while null ends the style
    // with an extra ";". A non-String value fails the cast with ClassCastException.
    builderContext.append(("padding:1px;font-size:90%;background-color:#F9F9FA;" + (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backgroundColor") != null ? "background-color:" + (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backgroundColor") + "!important" : ";")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent before the matching closing tag, so the
    // text sits two levels deeper than the outer div and the builder ends at its starting level.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"");
    // Without foregroundColor the inner style is just "word-wrap:break-word;overflow:hidden;", so
    // the text keeps the colour it inherits.
    builderContext.append(("word-wrap:break-word;overflow:hidden;" + (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foregroundColor") != null ? "color:" + (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foregroundColor") + "!important" : "")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text"))));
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
}
