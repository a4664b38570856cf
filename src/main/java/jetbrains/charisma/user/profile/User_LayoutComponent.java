/*
 * Wraps the nested page in the common layout. Rendering writes the layout start with the title and
 * "profile", then the nested component, then the end; the build pass only descends into the nested
 * component.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the user profile page; the page renders its own header and footer.
 */
public class User_LayoutComponent extends LayoutComponent {
  public User_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "User", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title parameter is optional; null is passed when it is absent.
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), "profile");
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // A layout without a nested component builds nothing here.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
