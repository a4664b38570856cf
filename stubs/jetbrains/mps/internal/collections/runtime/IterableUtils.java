// Stand-in for the collections language runtime: written from this project's callers.
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  private IterableUtils() {
  }

  /**
   * The elements as text, with the separator between each two.
   */
  public static String join(Iterable<?> iterable, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    if (iterable != null) {
      for (Object it : iterable) {
        if (!(first)) {
          sb.append(separator);
        }
        sb.append(it);
        first = false;
      }
    }
    return sb.toString();
  }
}
