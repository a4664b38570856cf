/*
 * Builds the page frame for the issue list and issue pages. It writes the page start with the
 * "smartui" body class, the nested page, then a Footer component, then the page end. The footer is
 * obtained through footer both when the component tree is built and when it is rendered, so both
 * passes refer to a footer with the same name and parameters.
 */
package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.smartui.workspace.Footer_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the issue list and issue pages: the page, then the footer. The page's "issue"
 * parameter goes to the footer.
 */
public class SmartUI_LayoutComponent extends LayoutComponent {
  /**
   * The layout name is always "SmartUI".
   */
  public SmartUI_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartUI", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title comes from the "title" parameter, with null when it is absent. The body class is
    // fixed.
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), "smartui");
    LayoutUtil.renderNested(builderContext, this);
    // The footer is built after the nested page, so it always follows the page content.
    TemplateComponent.buildTemplateComponent(footer(templateParameters, builderContext), builderContext);
    LayoutUtil.renderEnd(builderContext);
  }

  /**
   * The footer joins the tree even when there is no nested page.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
    TemplateComponent.buildComponentTree(footer(templateParameters, builderContext), builderContext);
  }

  /**
   * Each call makes a new parameter map that holds only "issue", copied from this layout's
   * parameters, with null if it is absent. LayoutUtil.child gets the name "Footer", this map and a
   * factory that builds the footer under the parent it is handed.
   */
  private TemplateComponent footer(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The map is final because the anonymous factory captures it.
    final Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("issue", templateParameters.get("issue"));
    return LayoutUtil.child(builderContext, "Footer", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new Footer_HtmlTemplateComponent(parent, "Footer", parameters);
      }
    });
  }
}
