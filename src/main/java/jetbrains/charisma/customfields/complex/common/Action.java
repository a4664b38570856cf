package jetbrains.charisma.customfields.complex.common;

/**
 * One change to a bundle's values, shown before it is made: an add, a change or a removal.
 */
public interface Action {
  void applyTo(Object object);

  /**
   * HTML describing the change, e.g. "Remove <b>Critical</b>."
   */
  String getPresentation();
}
