/*
 * Wraps the nested setup page in the shared LayoutUtil frame. The "title" parameter is used when
 * set, otherwise "Setup | " followed by the application name, and the body class is always
 * "setup".
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the first-run setup wizard.
 */
public class StandaloneSetup_LayoutComponent extends LayoutComponent {
  public StandaloneSetup_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "StandaloneSetup", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", "Setup | " + LayoutUtil.getApplicationName()), "setup");
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  /**
   * Without a nested page there is no child tree to build, so the layout does nothing here.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
