package jetbrains.charisma.customfields.simple.common;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.ui.master.AbstractDefaultInfo;

/**
 * The empty-value step of the wizard for a simple (string, number, date) field: only the text
 * shown for no value. Such fields keep no default values, so none are applied.
 */
public class SimpleDefaultsInfo extends AbstractDefaultInfo<Object> {
  private final List<Object> defaultValues = new ArrayList<Object>();

  public SimpleDefaultsInfo(String emptyFieldText) {
    super(emptyFieldText);
  }

  public Iterable<Object> getDefaultValues() {
    return defaultValues;
  }

  public void setDefaultValues(Iterable<Object> newValues) {
    defaultValues.clear();
    if (newValues != null) {
      for (Object v : newValues) {
        defaultValues.add(v);
      }
    }
  }
}
