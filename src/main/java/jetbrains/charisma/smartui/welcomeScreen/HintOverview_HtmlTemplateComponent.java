/*
 * Renders a fixed hint row. The left cell has a linked heading and a list of four feature lines,
 * and the right cell has a linked demo image. Unlike the other two hint rows, it reads no key
 * bindings, no help base URL and no child components; only the image URI is computed, from a
 * classpath resource. Opening tags are written as the tag name and the closing bracket in two
 * separate appends. Each increaseIndent is paired with a decreaseIndent before the method returns.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Only renderTemplate is overridden, so tree building is whatever the base class does.
 */
public class HintOverview_HtmlTemplateComponent extends TemplateComponent {
  public HintOverview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintOverview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HintOverview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintOverview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Fixes the template name as HintOverview when there is no parent or controller.
   */
  public HintOverview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintOverview", templateParameters);
  }

  public HintOverview_HtmlTemplateComponent() {
    super(null, null, "HintOverview");
  }

  /**
   * Ignores rootMap and the template parameters, so each call writes the same markup apart from
   * the image URI.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Writing "<tr" and ">" separately produces the same text as "<tr>".
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The heading link points to the same address as the demo image link below. It has no target
    // attribute, so it opens in the current window, while the image link uses target _blank.
    builderContext.append("<a");
    builderContext.append(" class=\"normal\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/videocontent/youtrack-overview"));
    builderContext.append("\">Overview</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    // Each list item is a single line, with text and closing tag in one append, so no indent
    // change is needed inside it.
    builderContext.append(">Focus on relevant issues in no time, using a compact but powerful search box.</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">Customize the set of issue attributes and their values.</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">Start typing a command to invoke the Command window where you can change all selected issues at once.</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">Automate issue life-cycle management using a customizable workflow.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"demo\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/videocontent/youtrack-overview"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image URI is built from the classpath resource demo/youtrack-overview.png, so that file
    // must be on the classpath.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/youtrack-overview.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The boxed integers are escaped like strings, giving width="300" and height="165", the same
    // size as in the other rows.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(300)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(165)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Overview Demo"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Overview Demo"));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Ends the row with one indented blank line, after the indent has returned to its starting
    // level.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
