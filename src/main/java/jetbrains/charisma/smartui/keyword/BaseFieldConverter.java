/*
 * Converts keyword fields to and from strings for the web framework's type conversion. A
 * predefined field is written as "pf:" plus its presentation, and a categorized custom field as
 * "cf:" plus the record id of its prototype. fromString reverses this by matching the presentation
 * among the predefined fields, or by resolving the prototype record and taking the category of its
 * keyword node.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.runtime.record.RecordManager;

public class BaseFieldConverter implements TypeConverter {
  public BaseFieldConverter() {
  }

  /**
   * Accepts a class name only if it loads through the context class loader and is a BaseField
   * subtype; any failure while loading means it is not accepted.
   */
  public boolean accepts(String typeName) {
    try {
      Class<?> clazz = Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
      return BaseField.class.isAssignableFrom(clazz);
    } catch (Exception e) {
      return false;
    }
  }

  public String toString(Object value) {
    // Any other value, including null, becomes the empty string.
    String s = "";
    if (value instanceof PredefinedField) {
      s = "pf:" + ((PredefinedField) value).getPresentation();
    } else if (value instanceof CategorizedCustomField) {
      s = "cf:" + ((RecordManager) ServiceLocator.getBean("recordManager")).toIdString(((CategorizedCustomField) value).getCustomFieldPrototype());
    }
    return s;
  }

  public Object fromString(String typeName, String valueAsString) {
    final String id;
    // Empty and null input both give null.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    BaseField baseField = null;
    if (valueAsString.startsWith("pf:")) {
      // Drops the three-character prefix, e.g. "pf:Priority" leaves "Priority".
      id = StringUtils.substring(valueAsString, 3);
      baseField = Sequence.fromIterable(PredefinedField.values()).where(new IWhereFilter<PredefinedField>() {
        public boolean accept(PredefinedField it) {
          return equalsNullSafe(it.getPresentation(), id);
        }
      }).first();
    } else if (valueAsString.startsWith("cf:")) {
      Entity customFieldPrototype = DnqUtils.cast(((RecordManager) ServiceLocator.getBean("recordManager")).toRecord(StringUtils.substring(valueAsString, 3)), "CustomFieldPrototype");
      // A prototype that does not resolve, or that has no keyword node, leaves the result null.
      if (!(EntityOperations.equals(customFieldPrototype, null))) {
        CustomFieldNode node = CustomFieldNode.findKeyWord(((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")), customFieldPrototype);
        if (node != null) {
          baseField = node.getCategory();
        }
      }

    }
    // A string with neither prefix also yields null.
    return baseField;
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls count as equal.
    return a != null ? a.equals(b) : a == b;
  }
}
