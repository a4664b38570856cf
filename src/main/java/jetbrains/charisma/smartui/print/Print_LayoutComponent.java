/*
 * Wraps a nested page in the common frame: LayoutUtil writes the opening markup, then the nested
 * template, then the closing markup. The title comes from the "title" parameter (null when
 * absent), and the body class comes from "bodyClass", which defaults to "print".
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the printable pages.
 */
public class Print_LayoutComponent extends LayoutComponent {
  public Print_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Print", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), LayoutUtil.getString(templateParameters, "bodyClass", "print"));
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The nested component's tree is built only when one is attached, so a frame with nothing
    // nested renders just its shell.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
