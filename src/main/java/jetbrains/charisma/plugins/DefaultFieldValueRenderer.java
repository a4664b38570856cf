package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a custom field value into text. A missing value (null or an empty sequence) shows the
 * field's empty-value text. A multi-value renderer sorts the values and joins them with ", ".
 * Subclasses choose the order and how one value reads.
 */
public class DefaultFieldValueRenderer<T> {
  public static final String SEPARATOR = ", ";
  private final String nullValueText;
  private boolean multiValue;

  public DefaultFieldValueRenderer(String nullValueText, boolean multiValue) {
    this.nullValueText = nullValueText;
    this.multiValue = multiValue;
  }

  public void setMultiValue(boolean multiValue) {
    this.multiValue = multiValue;
  }

  public boolean isMultiValue() {
    return multiValue;
  }

  public String getNullValueText() {
    return nullValueText;
  }

  @SuppressWarnings("unchecked")
  public String getPresentation(Object value, DetalizationLevel level) {
    if (value == null) {
      return nullValueText;
    }
    if (value instanceof Iterable && (multiValue || !(value instanceof CharSequence))) {
      List<String> parts = new ArrayList<String>();
      for (T v : sort((Iterable<T>) value)) {
        if (v != null) {
          parts.add(renderValue(v, level));
        }
      }
      if (parts.isEmpty()) {
        return nullValueText;
      }
      StringBuilder builder = new StringBuilder();
      for (String part : parts) {
        if (builder.length() > 0) {
          builder.append(SEPARATOR);
        }
        builder.append(part);
      }
      return builder.toString();
    }
    return renderValue((T) value, level);
  }

  /**
   * The order in which several values are shown; as given by default.
   */
  protected Iterable<T> sort(Iterable<T> values) {
    return values;
  }

  protected String renderValue(T value, DetalizationLevel level) {
    return String.valueOf(value);
  }
}
