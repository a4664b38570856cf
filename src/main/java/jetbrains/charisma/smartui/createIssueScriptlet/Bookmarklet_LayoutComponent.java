/*
 * Renders a page frame around one nested template. It writes the opening part with a title and a
 * body class (bookmarklet by default), then the nested component, then the closing part. Building
 * the component tree is passed on to the nested component when there is one.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the bookmarklet's report-an-issue page.
 */
public class Bookmarklet_LayoutComponent extends LayoutComponent {
  public Bookmarklet_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Bookmarklet", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), LayoutUtil.getString(templateParameters, "bodyClass", "bookmarklet"));
    LayoutUtil.renderNested(builderContext, this);
    LayoutUtil.renderEnd(builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // With no nested component there is nothing to build, so null is never passed on.
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }
}
