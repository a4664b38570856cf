/*
 * Renders a fixed "new feature" notice saying that issue changes tied to a comment are now shown
 * with it, followed by a screenshot and a link to the help page on commenting issues. The
 * constructors only pass controller, parent, name and parameters on to TemplateComponent; those
 * without a name use "FeatureRelatedChanges". The parameter map is not read, so the output is the
 * same on every call.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FeatureRelatedChanges_HtmlTemplateComponent extends TemplateComponent {
  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureRelatedChanges", templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent() {
    super(null, null, "FeatureRelatedChanges");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation goes up once for the outer div and once more for the inner one, and comes back
    // down before each closing tag, keeping the text builder's level balanced on return.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("All issue changes related to a comment are shown now along with the comment. ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The screenshot is served from the classpath; getClasspathResourceUri turns the resource path
    // into a URI, and the result is HTML-escaped because it sits inside the src attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/related-changes.png", true)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Help link built from the configured base URL plus the page name, escaped for use inside the
    // href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Commenting+Issues"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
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
