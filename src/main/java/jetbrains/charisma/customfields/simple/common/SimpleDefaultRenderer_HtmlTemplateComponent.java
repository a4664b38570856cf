/*
 * A template component named "SimpleDefaultRenderer" whose rendering writes only an indent and a
 * newline, so simple fields show no default-value markup. Its constructors cover the combinations
 * of action controller, parent component, name and parameters.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class SimpleDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Constructor for use as a child of a parent component, with no action controller.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    // Constructor for a top-level component owned by an action controller, with no parent.
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Constructors without an explicit name use the fixed template name "SimpleDefaultRenderer".
    super(null, null, "SimpleDefaultRenderer", templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "SimpleDefaultRenderer");
  }

  /**
   * Produces only whitespace, with no markup and no reads from rootMap.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }
}
