/*
 * Frames the Java plug-in install page: LayoutUtil writes the opening markup with the "title"
 * parameter (null when absent) and the body class "javaPlugin", then the nested template, then the
 * closing markup.
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the screenshot applet's install page.
 */
public class JavaPluginLayout_LayoutComponent extends LayoutComponent {
  public JavaPluginLayout_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "JavaPluginLayout", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The body class is fixed; only the title varies.
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), "javaPlugin");
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // When nothing is nested, no child tree is built.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
