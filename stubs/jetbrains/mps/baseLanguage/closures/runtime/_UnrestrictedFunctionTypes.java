// Stand-in for the closures language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;

/**
 * Function types whose body may end in other ways than a plain return; the outcome says how.
 */
public class _UnrestrictedFunctionTypes {
  private _UnrestrictedFunctionTypes() {
  }

  public interface _void_void_P0_E0 {
    Result<Void, Void> invokeUnrestricted();
  }
}
