/*
 * Renders a fixed panel telling the user they cannot report issues because no project lets them
 * create one. The constructors only pass the controller, parent, name and parameters on to
 * TemplateComponent, using null for any that are not given. The two constructors that take no name
 * use "NoProjectFound" as the template name. Rendering ignores the template parameters and writes
 * the same div every time, indented and followed by a new line.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Shown by the bookmarklet when the user may report issues in no project.
 */
public class NoProjectFound_HtmlTemplateComponent extends TemplateComponent {
  public NoProjectFound_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NoProjectFound_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NoProjectFound_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NoProjectFound_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NoProjectFound_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NoProjectFound", templateParameters);
  }

  public NoProjectFound_HtmlTemplateComponent() {
    super(null, null, "NoProjectFound");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The message is a constant literal, so nothing here needs HTML escaping.
    builderContext.append("<div class=\"jt-panel no-project\">You cannot report issues: there is no project where you have permission to create issues.</div>");
    builderContext.appendNewLine();
  }
}
