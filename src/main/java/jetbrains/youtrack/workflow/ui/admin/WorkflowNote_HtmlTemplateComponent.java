/*
 * Renders a fixed note for the workflow admin page. A div with class "iNote" and zero top margin
 * holds two paragraphs: one with a short explanation and a "Read more" link into the help base
 * location, the other with a link to download a workflow editor. The output reads no template
 * parameters and depends only on static configuration: the help base URL and whether the running
 * build is an EAP, beta or release candidate. The constructors forward to TemplateComponent, and
 * the two without a template name use "WorkflowNote".
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowNote_HtmlTemplateComponent extends TemplateComponent {
  public WorkflowNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowNote", templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent() {
    super(null, null, "WorkflowNote");
  }

  /**
   * Indentation is kept balanced: every increaseIndent after an opening tag has a matching
   * decreaseIndent before its closing tag, so the closing div lines up with the opening one.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" class=\"");
      builderContext.append("iNote");
      builderContext.append("\"");
    }
    {
      builderContext.append(" style=\"");
      builderContext.append("margin-top: 0");
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Workflow allows defining lifecycle of issues of your project. ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    {
      builderContext.append(" href=\"");
      // The help page name is appended to the configured base, and the whole address is escaped so
      // characters such as "&" become entities inside the attribute.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Workflow+Guide"));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // "&raquo;" is appended unescaped so it renders as a right double angle quote rather than
    // literal text.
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
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    {
      builderContext.append(" href=\"");
      // The download target is chosen on every render, not cached: pre-release builds link to one
      // fixed address and all others to a different one, and either is escaped before output.
      builderContext.append(HtmlStringUtil.html(ConfigurationUtil.isEapOrBetaOrRC() ? "http://wiki.vendor.example/display/EAP+Builds" : "http://www.vendor.example/download/index.html#Related_Downloads"));
      builderContext.append("\"");
    }
    // The link text and closing tag are written as one literal straight after the opening tag's
    // ">", so this anchor stays on one line, unlike the indented "Read more" anchor.
    builderContext.append(">Download YouTrack workflow editor</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This sentence sits outside the anchor, so only "Download ... workflow editor" is clickable.
    builderContext.append("to create new or edit existing workflow rules.");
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
