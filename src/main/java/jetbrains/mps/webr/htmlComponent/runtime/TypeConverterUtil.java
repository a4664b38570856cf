package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Id strings of values for markup, through the application's type convert manager.
 */
public class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static String toString(Object value) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
  }
}
