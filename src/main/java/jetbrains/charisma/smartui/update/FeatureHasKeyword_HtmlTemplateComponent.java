/*
 * Renders a fixed "new feature" notice that explains the search keyword "has", shows an example
 * query and links to the help page on search attributes. The constructors only choose which
 * controller, parent, name and parameters reach TemplateComponent; those that take no template
 * name use "FeatureHasKeyword". renderTemplate ignores its parameter map and writes the same HTML
 * every time.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureHasKeyword_HtmlTemplateComponent extends TemplateComponent {
  public FeatureHasKeyword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureHasKeyword", templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent() {
    super(null, null, "FeatureHasKeyword");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each line is written as appendIndent, text, appendNewLine; every increaseIndent is matched
    // by a decreaseIndent before the closing tag so the output's indentation returns to where it
    // started.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // &#39; is the HTML entity for an apostrophe, so the keyword displays as 'has'.
    builderContext.append("To search for issues that have comments, attachments, links, votes, star, or have a particular field, use the &#39;has&#39; keyword: ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(" class=\"mono-space\"");
    // The example query is plain text inside a bold element styled by the "mono-space" class.
    builderContext.append("> has: comments, attachments, star</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The link target is the configured help base URL with a page name appended; it is
    // HTML-escaped because it is written inside the href attribute's quotes.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Search+and+Command+Attributes"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // &raquo; renders as a right double angle quote after the link text.
    builderContext.append("Read more&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
