/*
 * Builds a fixed HTML information note telling the user that issues cannot be assigned in the
 * project until project assignees are configured. The note also links to a screencast and to a
 * help page. All markup is appended to the shared TBuilderContext, and its indent level
 * pretty-prints the nested div, b and p elements. No template parameters are read. Apart from the
 * help base URL taken from YouTrackInit, nothing outside the builder is used.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A parameterless template: every constructor only forwards the controller, parent, name and
 * parameters to TemplateComponent, passing null for whichever of controller or parent is not
 * supplied.
 */
public class AssigneeNote_HtmlTemplateComponent extends TemplateComponent {

  public AssigneeNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AssigneeNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two standalone constructors fix the template name to "AssigneeNote" and leave both the
   * controller and the parent null.
   */
  public AssigneeNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AssigneeNote", templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent() {
    super(null, null, "AssigneeNote");
  }

  /**
   * Each nested element increases the indent after its opening tag and decreases it before its
   * closing tag. The increases and decreases must stay paired, or any later output written to the
   * same context would be shifted.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The apostrophe is written as a numeric character reference because this literal is appended
    // raw, without passing through HtmlStringUtil escaping.
    builderContext.append("You won&#39;t be able to assign any issue in this project until you configure project assignees here.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The embedded newline adds a line break on top of the following appendNewLine, so the output
    // gets an empty line between the two sentences.
    builderContext.append("Also, check roles set for these groups and individual users to ensure that project assignees have enough permissions to update issues.\n");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("To get more info, please view a <a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://videos.example/videocontent/configuring-issue-assignees-for-projects"));
    builderContext.append("\">short screencast</a> and refer to the <a");
    builderContext.append(" href=\"");
    // The page name is concatenated onto the help base URL, and the whole URL is HTML-escaped
    // before it goes into the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Project+Assignees"));
    builderContext.append("\">documentation</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
