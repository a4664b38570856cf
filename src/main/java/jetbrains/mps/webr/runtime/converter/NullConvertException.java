package jetbrains.mps.webr.runtime.converter;

/**
 * A null value was given where the type needs one.
 */
public class NullConvertException extends ConvertException {
  public NullConvertException(String typeName) {
    super("Null value can't be converted to [" + typeName + "]", "Value is required", null);
  }
}
