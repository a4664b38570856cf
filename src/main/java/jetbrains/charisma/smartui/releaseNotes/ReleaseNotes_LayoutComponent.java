/*
 * Frames a nested page for release notes: LayoutUtil writes the opening markup with the "title"
 * parameter (null when absent) and a fixed body class, then the nested template, then the closing
 * markup.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the release notes page.
 */
public class ReleaseNotes_LayoutComponent extends LayoutComponent {
  public ReleaseNotes_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "ReleaseNotes", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Unlike the print frame, the body class here cannot be overridden by a parameter.
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), "releaseNotes");
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The tree is built only for an attached nested component.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
