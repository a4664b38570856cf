package jetbrains.charisma.customfields.ui.commonMaster;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Connects a wizard to the step shown in it: the step sets what submitting it does, and the wizard
 * fires that when the user goes forward or back.
 */
public class MasterCallContainer {
  private _FunctionTypes._return_P1_E0<Boolean, Boolean> doSubmit;

  public MasterCallContainer() {
  }

  public void setDoSubmit(_FunctionTypes._return_P1_E0<Boolean, Boolean> doSubmit) {
    this.doSubmit = doSubmit;
  }

  /**
   * Runs the step's submit with the direction; true (go on) when the step set none. A step answers
   * false to stay where it is.
   */
  public boolean fire(boolean forward) {
    if (doSubmit == null) {
      return true;
    }
    Boolean result = doSubmit.invoke(forward);
    return result == null || result;
  }
}
