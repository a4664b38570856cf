// Stand-in for the closures runtime's function-type adapters: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;


public class _Adapters {
  /**
   * Lets a function that returns an R be used where a void function of one argument is expected.
   */
  public static class _return_P1_E0_to__void_P1_E0_adapter<R, P1> implements _FunctionTypes._void_P1_E0<P1> {
    private _FunctionTypes._return_P1_E0<? extends R, ? super P1> adapted;
    public _return_P1_E0_to__void_P1_E0_adapter(_FunctionTypes._return_P1_E0<? extends R, ? super P1> adapted) {
      this.adapted = adapted;
    }

    @Override
    public void invoke(P1 p1) {
      // The returned value is discarded.
      this.adapted.invoke(p1);
    }
  }
}
