/*
 * Renders one table row of the welcome screen's search hints through a shared TBuilderContext. The
 * left cell holds a heading, a three-item tip list and two help links, and the right cell holds a
 * linked demo image. The tip list includes the application name, two clickable example queries and
 * the key binding for forced completion. The constructors only forward to TemplateComponent, and
 * the forms without a name register the template as "HintSearch". renderTemplate appends markup
 * strictly in document order and pairs every increaseIndent with a later decreaseIndent, so the
 * indent level ends where it started.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HintSearch_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches to a parent component with no action controller. WelcomeHints uses this form when it
   * has a current component and no earlier child named "HintSearch".
   */
  public HintSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public HintSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Creates a component that has an action controller but no parent.
   */
  public HintSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public HintSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "HintSearch", which is the same name WelcomeHints uses to look up
   * and register this child.
   */
  public HintSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintSearch", templateParameters);
  }
  /**
   * WelcomeHints uses this no-argument form when no current component exists, and sets the
   * parameters afterwards.
   */
  public HintSearch_HtmlTemplateComponent() {
    super(null, null, "HintSearch");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Search</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Tell ");
    // The application name comes from the "centralManager" bean at render time and is escaped,
    // because it is runtime text rather than a literal.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    // The apostrophe is written as &#39; because this literal is appended without escaping.
    builderContext.append(" what you&#39;re looking for using search queries such as <a");
    // The cn attribute carries the reference path for "searchExample1" in the current component,
    // which ties this anchor to that component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample1"));
    builderContext.append("\"");
    // Extra template-parameter attributes must be written while the anchor's opening tag is still
    // open, which is after cn and before id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from the full labeled input name for "searchExample1", run through checkId
    // under the attribute name "id", and is then escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample1"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shortcut\"");
    // The javascript:void(0) href keeps the browser from navigating, and the link text is the
    // sample query itself.
    builderContext.append(" href=\"javascript:void(0)\">for: me #unresolved</a> or <a");
    // The second example repeats the same attribute sequence with the reference "searchExample2".
    // The two references must stay distinct so the two anchors get different ids.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shortcut\"");
    builderContext.append(" href=\"javascript:void(0)\">#critical updated: {this week}</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The literal is appended unescaped, so its span markup reaches the page as HTML.
    builderContext.append("Use smart query completion in the search box to reduce typing (press <span class=\"shortcut\">");
    // Looks up the key stroke registered as "ForceComplete" in the "keyContainer" bean and escapes
    // its display text before inserting it inside the span.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ForceComplete").getPresentation()));
    builderContext.append("</span> to invoke the completion list at will). ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Save searches and share them with other users to create an additional navigation layer.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("See <a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // Each help link is built by appending a page name, with spaces written as '+', to
    // YouTrackInit.helpBaseUrl. The result is escaped for the attribute context.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Searching+for+Issues"));
    builderContext.append("\">Help: Search for Issues</a> and <a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Saved+Searches"));
    builderContext.append("\">Help: Saved Searches</a> for details.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"demo\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // Even the constant demo address goes through html(), which matches how every other attribute
    // value in this method is written.
    builderContext.append(HtmlStringUtil.html("http://videos.example/videocontent/searching-for-issues-in-youtrack"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image source is a URI for a classpath resource, so the image must be packaged at that
    // path.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-search-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // Width and height are the fixed integers 300 and 165, converted through html() like the other
    // attribute values.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(300)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(165)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Search Demo"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Search Demo"));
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
    // Appending an empty string after the indent leaves an indented blank line after the closing
    // row tag.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

}
