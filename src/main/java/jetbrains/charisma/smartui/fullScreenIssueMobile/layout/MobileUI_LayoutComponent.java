/*
 * Builds the page frame for the mobile pages. renderStart opens the page with the "title"
 * parameter and a body class, renderNested writes the nested page, and renderEnd closes the frame.
 * The component tree holds only the nested component, when there is one.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.layout;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the mobile pages; "bodyClassName" is the body class.
 */
public class MobileUI_LayoutComponent extends LayoutComponent {
  /**
   * The layout name is always "MobileUI".
   */
  public MobileUI_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "MobileUI", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // With no "title" parameter, null is passed. With no "bodyClassName", the body class is
    // "m-body".
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), LayoutUtil.getString(templateParameters, "bodyClassName", "m-body"));
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // A layout may have no nested component, and then there is nothing to build.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
