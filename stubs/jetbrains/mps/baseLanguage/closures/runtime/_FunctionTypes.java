// Stand-in for the closures language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;

/**
 * Function types: _void_Pn_E0 returns nothing, _return_Pn_E0 returns R; n is the number of parameters.
 */
public class _FunctionTypes {
  private _FunctionTypes() {
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }

  public interface _void_P2_E0<P1, P2> {
    void invoke(P1 p1, P2 p2);
  }

  public interface _return_P2_E0<R, P1, P2> {
    R invoke(P1 p1, P2 p2);
  }

  public interface _void_P3_E0<P1, P2, P3> {
    void invoke(P1 p1, P2 p2, P3 p3);
  }

  public interface _return_P3_E0<R, P1, P2, P3> {
    R invoke(P1 p1, P2 p2, P3 p3);
  }

  public interface _void_P4_E0<P1, P2, P3, P4> {
    void invoke(P1 p1, P2 p2, P3 p3, P4 p4);
  }

  public interface _return_P4_E0<R, P1, P2, P3, P4> {
    R invoke(P1 p1, P2 p2, P3 p3, P4 p4);
  }
}
