package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

/**
 * Reads registered input values as the markup needs them.
 */
public class InputUtil {
  private InputUtil() {
  }

  /**
   * Null and anything but Boolean.TRUE or the text "true"/"on" is false.
   */
  public static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof String) {
      return "true".equalsIgnoreCase((String) value) || "on".equalsIgnoreCase((String) value);
    }
    return false;
  }

  /**
   * A null sequence reads as empty.
   */
  public static <T> Iterable<T> toSequence(Iterable<T> value) {
    return value == null ? Collections.<T>emptyList() : value;
  }
}
