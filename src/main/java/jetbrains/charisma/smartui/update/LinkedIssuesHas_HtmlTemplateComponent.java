/*
 * Renders a fixed announcement block: a div with class new-feature that holds a paragraph div, an
 * image loaded from the classpath and a "Read more" link into the help pages. It reads no template
 * parameters and keeps no state. Only the image URI and the help base URL are worked out at render
 * time.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class LinkedIssuesHas_HtmlTemplateComponent extends TemplateComponent {
  public LinkedIssuesHas_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two standalone constructors pass no action controller and no parent and fix the template
   * name to "LinkedIssuesHas". The others take the name from the caller.
   */
  public LinkedIssuesHas_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkedIssuesHas", templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent() {
    super(null, null, "LinkedIssuesHas");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The increaseIndent and decreaseIndent calls come in pairs, one pair per nested element. This
    // leaves the builder's indent level the same on exit as it was on entry.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Now you can view only those linked issues, which have either comments or attachments, in a snap: just click related link right in the Linked issues tab.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The resource URI is HTML-escaped because it sits inside a quoted src attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/has-links.png", true)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The page name is joined straight onto helpBaseUrl, with no separator added here. The joined
    // string is escaped before it goes into href.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Linking+Issues"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // &raquo; is already an entity and is appended raw, so escaping it here would print the entity
    // text itself.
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
