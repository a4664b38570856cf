/*
 * Converts CustomFieldConverter values to their names and back by searching the converters held by
 * the "customFieldConverters" bean.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.NullConvertException;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class converterConverterConverter implements TypeConverter {
  @Override
  public boolean accepts(String typeName) {
    try {
      // Loads and initializes the named class through the context class loader. Any failure, such
      // as an unknown name, yields false.
      Class<?> clazz = Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
      return CustomFieldConverter.class.isAssignableFrom(clazz);
    } catch (Exception silentIgnore) {
      return false;
    }
  }

  @Override
  public String toString(Object value) {
    CustomFieldConverter fieldConverter = (CustomFieldConverter) value;
    return fieldConverter.getName();
  }

  @Override
  public Object fromString(String typeName, String valueAsString) {
    if (valueAsString == null) {
      throw new NullConvertException(typeName);
    }
    final String val = valueAsString;
    // Returns the first registered converter whose name equals the given string.
    return ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).findFirst(new IWhereFilter<CustomFieldConverter>() {
      public boolean accept(CustomFieldConverter it) {
        return eq(it.getName(), val);
      }
    });
  }

  /**
   * Null-safe equality: two nulls count as equal, and a null never equals a non-null value.
   */
  private static boolean eq(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
