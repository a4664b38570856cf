/*
 * Renders the create and edit hint row and embeds a Bookmarklet child component inside one of its
 * list items. doBuildComponentTree finds or creates that child, registers it with the current
 * component and builds the child's own tree. renderTemplate runs the same find-or-create step,
 * sets the child's ref name to Bookmarklet and builds it in place between the li tags. In both
 * methods, an old child returned by getOldChildTemplateComponent is reused rather than replaced,
 * and its parameters are swapped for a fresh empty map. Two shortcut labels, for the NewIssue and
 * EditIssue actions, come from the keyContainer bean, and the help link is built from a static
 * base URL.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HintEdit_HtmlTemplateComponent extends TemplateComponent {
  public HintEdit_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintEdit_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HintEdit_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintEdit_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Fixes the template name as HintEdit when there is no parent or controller to give one.
   */
  public HintEdit_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintEdit", templateParameters);
  }

  public HintEdit_HtmlTemplateComponent() {
    super(null, null, "HintEdit");
  }

  /**
   * Makes sure a child named Bookmarklet exists. With a current component, an old child of that
   * name is reused and given the new map; otherwise a new one is created with the current
   * component as parent. Either way the child is registered on the current component. The child's
   * own tree is then built recursively.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // A new empty map on every call: the child receives no parameters from this template.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Bookmarklet";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child is registered under its own template name, not under the local string.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is created from the map alone and attached to no
      // parent.
      childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Writes the same row layout as the other hint rows. The second list item is filled by the
   * Bookmarklet child rather than by literal text.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Create/Edit Issue</h2>");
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
    builderContext.append("Press <span class=\"shortcut\">");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
    builderContext.append("</span> or click the New Issue button in the top menu to create new issue from within YouTrack.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Repeats the find-or-create step of doBuildComponentTree, with the null check written in the
    // opposite order.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Bookmarklet";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Here the no-argument constructor is used and the map is set afterwards, whereas
      // doBuildComponentTree passes the map to the constructor.
      childTemplateComponent = new Bookmarklet_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on every path, including when an old child is reused.
    childTemplateComponent.setRefName("Bookmarklet");
    // The current component is read again before registration. When it is null, the child is built
    // without being attached to anything.
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Called at this point, so any output the child writes falls inside the li, one indent level
    // deeper than the li tag.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // An indented empty line follows the child, so the closing li starts on a fresh line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The literal carries its own newline, so the closing li starts the next line with no indent;
    // appendNewLine then ends that line.
    builderContext.append("<li>Modify issue attributes right in the list of issues by clicking them and selecting new values.\n" +
      "</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Press <span class=\"shortcut\">");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()));
    // The newline inside the literal plus appendNewLine leave one blank line before the closing
    // li.
    builderContext.append("</span> an issue to switch to issue editing mode &mdash; without even leaving the list of issues!\n" +
      "");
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
    // Two embedded newlines plus appendNewLine leave two blank lines before the closing li.
    builderContext.append("Press <span class=\"shortcut\">Enter</span> or click issue summary to open the issue in a new page.\n" +
      "\n" +
      "");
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
    // "See " and the link are written on separate lines; the line break between them shows as a
    // space in the browser.
    builderContext.append("See ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The page name is joined to the help base URL first, then the whole URL is HTML-escaped once.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Creating+and+Editing+Issues"));
    builderContext.append("\">Help: Create, Edit Issues</a>");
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
    builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/videocontent/editing-issues-in-youtrack"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // Only the resource path and the alt and title texts differ from the demo image in the
    // commands row; the size is again 300 by 165.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-edit-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(300)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(165)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Edit Demo"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Edit Demo"));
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
    // Ends the row's output with one indented blank line, at the indent level the method started
    // with.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
