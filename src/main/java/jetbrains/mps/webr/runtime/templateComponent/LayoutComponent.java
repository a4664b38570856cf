package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

/**
 * The frame a page is rendered in. The page is not one of the layout's children: the layout holds
 * it as its nested component and renders it itself (TemplateComponent.buildTemplateComponent).
 */
public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  protected LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }

  @Override
  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }

  /**
   * Paths through the layout reach the page too ("SmartUI.I.xxx").
   */
  @Override
  public TemplateComponent getChild(String name) {
    TemplateComponent child = super.getChild(name);
    if (child == null && nestedTemplateComponent != null && name != null && (name.equals(nestedTemplateComponent.getTemplateName()) || name.equals(nestedTemplateComponent.getRefName()))) {
      return nestedTemplateComponent;
    }
    return child;
  }
}
