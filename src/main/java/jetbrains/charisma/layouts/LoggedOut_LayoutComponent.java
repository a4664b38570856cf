/*
 * Wraps the nested pre-login page in the shared LayoutUtil frame. A missing "title" passes null,
 * so renderStart uses the application name; a missing "bodyClass" gives "", so the body gets no
 * class attribute.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the pages seen before logging in (login, registration, password change).
 */
public class LoggedOut_LayoutComponent extends LayoutComponent {
  public LoggedOut_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "LoggedOut", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), LayoutUtil.getString(templateParameters, "bodyClass", ""));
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
