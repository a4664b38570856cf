package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Gives a value populator the component whose bound values it fills.
 */
public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
