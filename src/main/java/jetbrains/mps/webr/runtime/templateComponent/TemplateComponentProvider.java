/*
 * Hands a builder the one template component it was constructed with, unchanged, as the current
 * component on every call.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class TemplateComponentProvider implements ITemplateComponentProvider {
  private final TemplateComponent templateComponent;

  public TemplateComponentProvider(TemplateComponent templateComponent) {
    this.templateComponent = templateComponent;
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return templateComponent;
  }
}
