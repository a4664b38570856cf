/*
 * Template component registered as "OtherDefaultRenderer" whose rendering writes only an indent
 * and a line break, with no markup. Each constructor passes the controller, parent, name and
 * parameters it receives to TemplateComponent, and null for any it omits. The two constructors
 * without a name use "OtherDefaultRenderer" itself. It needs no executor override or parameter
 * defaults, because rendering reads no parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class OtherDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public OtherDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public OtherDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // With no parent or controller, the component is identified only by the fixed template name.
    super(null, null, "OtherDefaultRenderer", templateParameters);
  }
  public OtherDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "OtherDefaultRenderer");
  }
  @Override
  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The output is whitespace only, so a caller embedding this renderer gets an empty line at the
    // current indent.
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }
}
