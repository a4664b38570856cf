/*
 * Renders one fixed help row for a welcome screen as a two-cell table row. The left cell describes
 * keyboard navigation. Two of its shortcut labels are literal text, and four come from the
 * presentations of key strokes registered in the "keyContainer" bean. It ends with a help link
 * built from a base URL field. The right cell is a "demo2" element holding a preview image loaded
 * as a classpath resource. There is no state or action handling; every render writes the same
 * structure, and only the looked-up key presentations and help base URL can change it.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Hint2_HtmlTemplateComponent extends TemplateComponent {

  public Hint2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Hint2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Hint2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Hint2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "Hint2"; those without a controller or parent pass
   * null for it to the base constructor.
   */
  public Hint2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Hint2", templateParameters);
  }

  public Hint2_HtmlTemplateComponent() {
    super(null, null, "Hint2");
  }

  /**
   * The output starts with a tr element, so it is meant to be placed inside a table body by the
   * including template. No hidden-render check or refresh id is set here, unlike components that
   * register a refresh target.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Each increaseIndent is matched by a decreaseIndent before its closing tag, ending back at
    // the starting level after the tr closes; keep that balance when adding or removing nested
    // elements.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Navigate</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Navigation is easier with keyboard shortcuts:");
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
    // "Esc" and "Enter" are written as literal text rather than looked up, so they do not follow
    // any change to the registered key bindings.
    builderContext.append("<span class=\"shortcut\">");
    builderContext.append("Esc");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" switches focus between the search box and the list of issues.");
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
    builderContext.append("<span class=\"shortcut\">");
    // The bean is looked up again for each key stroke. Each presentation is HTML-escaped, and the
    // pair is joined with "/", as in "Up/Down" if those are the presentations. A key id missing
    // from the container would fail at getPresentation while the row is being rendered.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToSearchFieldFromIssueList").getPresentation()));
    builderContext.append("/");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToIssueListFromSearchField").getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" arrow keys navigate up and down the list of issues.");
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
    builderContext.append("<span class=\"shortcut\">");
    // The collapse and expand strokes are rendered the same way as the pair above, so the text
    // that follows assumes both presentations are arrow keys.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation()));
    builderContext.append("/");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" arrow keys help collapse/expand issue details, such as issue description and comments.");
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
    builderContext.append("<span class=\"shortcut\">");
    builderContext.append("Enter");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" opens the highlighted issue in a separate page.");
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
    // The link target is the help base URL field with a fixed page name appended; the result is
    // escaped for use as an attribute value and opens in a new window.
    builderContext.append("See ");
    builderContext.append("<a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Navigating+Between+Issues"));
    builderContext.append("\">");
    builderContext.append("Help: Navigate");
    builderContext.append("</a>");
    builderContext.append(" for details.");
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
    // The demo element gets a cn ref path and labeled id for "demo2", using the same pattern other
    // components use for addressable children, so it can be targeted by name.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demo2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"demo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    // The resource path has no leading slash and passes true as the second argument, both unlike
    // the demo dialog's URL lookup; keep both as they are unless the resolver's behavior is
    // checked.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-navigation-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The numeric width and height go through the int overload of html, giving width 300 and
    // height 165.
    builderContext.append(HtmlStringUtil.html(300));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(165));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Navigate Demo"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Navigate Demo"));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // This final decrease brings the indent back to the level at which the tr opened, before the
    // closing tag is written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // An empty string followed by a newline, so the row output ends with an indented blank line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
