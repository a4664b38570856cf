/*
 * Renders a fixed "new feature" notice about the customizable sidebar: a screenshot, instructions
 * for pinning and hiding tags and saved searches through their context menu, a note on which items
 * are pinned by default and a help link. The constructors only forward controller, parent, name
 * and parameters to TemplateComponent; those without a name use "FeatureSidebarRework".
 * renderTemplate never reads its parameter map, so every call writes identical HTML.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FeatureSidebarRework_HtmlTemplateComponent extends TemplateComponent {
  public FeatureSidebarRework_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureSidebarRework_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureSidebarRework", templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent() {
    super(null, null, "FeatureSidebarRework");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    // overflow: hidden makes the div establish its own block formatting context, so it grows to
    // enclose the floated screenshot instead of letting the image hang below it.
    builderContext.append(" style=\"overflow: hidden\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The screenshot URI comes from a classpath resource and is HTML-escaped because it is written
    // inside the src attribute's quotes.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/sidebar-rework.png", true)));
    builderContext.append("\"");
    // The image carries the "floatLeft" class, which the overflow rule on the enclosing div is
    // there to contain.
    builderContext.append(" class=\"floatLeft\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Customize the sidebar and select which tags and saved searches will be shown for you.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The list of menu actions is written inside this paragraph; the indent is raised for the list
    // and again for each item, then lowered once per closing tag.
    builderContext.append("Click the icon next to a tag or a saved search to open the context menu:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Click ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b");
    // &quot; renders as a double quote around the menu item label.
    builderContext.append(">&quot;Show tag/saved search&quot;</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The text "(1)", "(2)" and "(3)" in these items is literal text written into the page, not
    // generated numbering.
    builderContext.append(" (1) to pin the item to your sidebar");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Click ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(">&quot;Hide tag/saved search&quot;</b>");
    // The bold label and the following text are separate lines in the output; HTML collapses the
    // newline and indentation between them into one space.
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" (2) to hide the item in the list.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This string begins with a newline character, which the browser collapses together with the
    // surrounding indentation into ordinary whitespace.
    builderContext.append("\nClick ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(">&quot;N more&quot;</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" (3) to expand the list of all available tags or saved searches.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Plain paragraph text with no markup or escaping.
    builderContext.append("By default, only tags and saved searches created by you or shared by default are pinned. ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Help link built from the configured base URL plus the sidebar page name, escaped for the
    // href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Customizing+Sidebar"));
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
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // This final decreaseIndent matches the increaseIndent after the opening div, so the builder
    // leaves this method at the indentation level it entered with.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
