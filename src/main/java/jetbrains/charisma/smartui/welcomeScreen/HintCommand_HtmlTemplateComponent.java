/*
 * Renders one fixed HTML table row that explains commands. The left cell holds a heading, three
 * list items and a help link, and the right cell holds a linked demo image. The base
 * TemplateComponent drives the call to renderTemplate, which appends markup to the TBuilderContext
 * in document order. Each increaseIndent is matched by a decreaseIndent, so the builder's indent
 * level is the same on return as on entry. Three values are computed while rendering: the command
 * dialog's shortcut label from the keyContainer bean, the help URL from a static base URL, and the
 * example link's cn and id attributes, both taken from the current template component under the
 * name searchExample3.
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

/**
 * Declares no fields of its own; any state lives in the TemplateComponent base, and this class
 * only supplies markup.
 */
public class HintCommand_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The first four constructors forward to the base with a null action controller or a null
   * parent, and the caller chooses the template name.
   */
  public HintCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HintCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither parent nor controller, the template name is fixed as HintCommand and the map is
   * handed to the base as the template parameters.
   */
  public HintCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintCommand", templateParameters);
  }

  public HintCommand_HtmlTemplateComponent() {
    super(null, null, "HintCommand");
  }

  /**
   * Reads neither rootMap nor the template parameters. The output varies only with the key
   * binding, the help base URL and the ref path and input name of the current component.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each line of output follows the pattern appendIndent, append, appendNewLine. The h2, for
    // example, sits two levels deeper than the tr because of the two increaseIndent calls before
    // it.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Commands</h2>");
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
    builderContext.append("To select several issues from the list, press <span class=\"shortcut\">Space</span> at each of them.");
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
    builderContext.append("Press <span class=\"shortcut\">any letter</span> or <span class=\"shortcut\">");
    // Looks up the keystroke bound to the CommandDialog action through the keyContainer bean and
    // HTML-escapes its presentation text before it lands inside the span.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
    builderContext.append("</span> right in the list of issues to apply one or several commands to all selected issues.");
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
    // The quotes are already written as &quot; entities, so this literal is appended as is.
    // Passing it through HtmlStringUtil.html would encode the ampersands a second time.
    builderContext.append("Commands are very similar to search queries: for example, to change state of selected issues to &quot;In Progress&quot; and assign them to tag &quot;Fix it today&quot;, type <a");
    // cn receives the current component's ref path for the name searchExample3, written between
    // the quotes as returned.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample3"));
    builderContext.append("\"");
    // addTemplateParamAttributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // end addTemplateParamAttributes
    builderContext.append(" id=\"");
    // The id value is the full labeled input name for searchExample3, passed through checkId under
    // the key id and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample3"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shortcut\"");
    // The anchor text is the sample command itself. The href javascript:void(0) keeps a click from
    // navigating away.
    builderContext.append(" href=\"javascript:void(0)\">State: {In Progress} tag: {Fix it today}</a> in the Command window.");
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
    // The page name is joined to the help base URL first, so the whole URL is escaped in one call;
    // the plus signs pass through HTML escaping unchanged.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Command+Window"));
    builderContext.append("\">Help: Commands</a> for details.");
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
    builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/videocontent/using-commands-in-youtrack"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image URI is built from the classpath resource demo/charisma-commands-demo.png, so that
    // file must be on the classpath.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-commands-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // Width and height are boxed integers escaped like strings, giving width="300" and
    // height="165".
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(300)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(165)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Commands Demo"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("YouTrack Commands Demo"));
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
    // An indented empty string plus a newline adds one blank line after the row, at the indent
    // level the method started with.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
