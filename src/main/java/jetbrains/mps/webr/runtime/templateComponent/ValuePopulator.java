package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Writes a submitted input value back (into an entity or the component), called when the request
 * carries the bound value's parameter.
 */
public interface ValuePopulator<T> {
  void populate(BoundValue<T> boundValue, ITemplateComponentProvider provider);
}
