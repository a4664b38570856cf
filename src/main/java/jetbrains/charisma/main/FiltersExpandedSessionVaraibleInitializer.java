/*
 * Supplies a boxed false as a session variable's initial value through SessionVariableInitializer.
 */
package jetbrains.charisma.main;

import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;

public class FiltersExpandedSessionVaraibleInitializer implements SessionVariableInitializer {
  @Override
  public Object getInitialValue() {
    return false;
  }
}
