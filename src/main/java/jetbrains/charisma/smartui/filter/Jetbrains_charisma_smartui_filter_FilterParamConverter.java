/*
 * Converts a FilterParam to its id and resolves text back through FilterService, using only the
 * part after the last underscore.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_charisma_smartui_filter_FilterParamConverter extends FixedClassConverter {
  public Jetbrains_charisma_smartui_filter_FilterParamConverter() {
    super(FilterParam.class);
  }

  @Override
  public String toString(Object value) {
    return doToString((FilterParam) value);
  }

  private String doToString(FilterParam value) {
    return value.getId();
  }

  @Override
  public Object fromString(String typeName, String valueAsString) {
    // Empty and null input both yield null.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }

    if (valueAsString == null) {
      return null;
    }
    // For "a_b_42" the id is "42"; with no underscore, lastIndexOf returns -1 and the whole string
    // is used.
    String id = valueAsString.substring(valueAsString.lastIndexOf("_") + 1);

    return FilterService.getFilterParam(id);
  }
}
