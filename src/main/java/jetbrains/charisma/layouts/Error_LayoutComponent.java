/*
 * Wraps the nested error page in the shared LayoutUtil frame. The window title is the application
 * name, a space and the "title" parameter, so a missing title leaves a trailing space. The body
 * class defaults to "errorPage".
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the error pages; the page's "title" follows the application name and "rootClass" is the body class.
 */
public class Error_LayoutComponent extends LayoutComponent {
  public Error_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Error", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getApplicationName() + " " + LayoutUtil.getString(templateParameters, "title", ""), LayoutUtil.getString(templateParameters, "rootClass", "errorPage"));
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  /**
   * Only the nested page has a child tree, so nothing is built when the layout holds no page.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
