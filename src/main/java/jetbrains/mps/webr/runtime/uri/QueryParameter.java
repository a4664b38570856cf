package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

/**
 * One name=value pair of a URL that UrlUtil builds. The value is turned into text by the type
 * convert manager given with it.
 */
public class QueryParameter<T> {
  private final String name;
  private final String valueAsString;
  private final boolean encode;

  public QueryParameter(String name, T value, TypeConvertManager typeConvertManager) {
    this(name, value, typeConvertManager, true);
  }

  /**
   * encode false puts the value into the URL as it is: a placeholder such as OpenSearch's
   * "{searchTerms}" that a client replaces.
   */
  public QueryParameter(String name, T value, TypeConvertManager typeConvertManager, boolean encode) {
    this.name = name;
    this.valueAsString = value == null ? null : typeConvertManager.toString(value);
    this.encode = encode;
  }

  private QueryParameter(String name, String valueAsString) {
    this.name = name;
    this.valueAsString = valueAsString;
    this.encode = true;
  }

  /**
   * A parameter whose value is already text.
   */
  public static QueryParameter<String> newQueryParameter(String name, String value) {
    return new QueryParameter<String>(name, value);
  }

  public String getName() {
    return name;
  }

  /**
   * Null for a null value.
   */
  public String getValueAsString() {
    return valueAsString;
  }

  /**
   * Whether the value is URL-encoded in the URL (false: written as it is).
   */
  public boolean isEncode() {
    return encode;
  }

  @Override
  public String toString() {
    return name + "=" + valueAsString;
  }
}
