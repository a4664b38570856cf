/*
 * Bean holding a list of converters; the setter stores and the getter returns the same list
 * reference.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

public class CustomFieldConverters {
  private List<CustomFieldConverter> myConverters;

  public List<CustomFieldConverter> getConverters() {
    return myConverters;
  }

  public void setConverters(List<CustomFieldConverter> value) {
    myConverters = value;
  }
}
