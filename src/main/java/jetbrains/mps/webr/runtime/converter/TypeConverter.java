package jetbrains.mps.webr.runtime.converter;

/**
 * Turns values of the types it accepts into strings and back; TypeConvertManager asks it for
 * types it does not know itself.
 */
public interface TypeConverter<T> {
  boolean accepts(String typeName);

  String toString(Object value);

  Object fromString(String typeName, String valueAsString);
}
