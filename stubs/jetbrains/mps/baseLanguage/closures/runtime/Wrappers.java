// Stand-in for the closures language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;

/**
 * Mutable holders, so that closures can change a local variable of the enclosing method.
 */
public class Wrappers {
  private Wrappers() {
  }

  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean(boolean value) {
      this.value = value;
    }
  }
}
