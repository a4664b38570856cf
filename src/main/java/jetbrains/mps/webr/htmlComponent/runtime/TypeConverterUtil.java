package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Id strings of values for markup, through the application's type convert manager.
 */
public class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  /**
   * Several values (a multi-value field's) give their id strings joined by commas, as a binding
   * read comma-separated takes them back.
   */
  public static String toString(Object value) {
    if (value instanceof Iterable) {
      StringBuilder ids = new StringBuilder();
      for (Object item : (Iterable) value) {
        ids.append(ids.length() == 0 ? "" : ",").append(toString(item));
      }
      return ids.toString();
    }
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
  }
}
