/*
 * Holds the list of custom field types and an index of them for lookup by name. setTypes replaces
 * both the list and the index, so it must run before getType.
 */
package jetbrains.charisma.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class CustomFieldTypeManager {
  /**
   * Keyed by each type's fully qualified class name, not by getName().
   */
  private Map<String, CustomFieldType> namesToTypes;
  private List<CustomFieldType> fieldTypes;

  public CustomFieldType getType(String typeName) {
    CustomFieldType fieldType = MapSequence.fromMap(namesToTypes).get(typeName);
    // An unknown name fails at once and the message lists the known keys, for example "Can't find
    // custom field type with name X. Known names are [a.B, c.D]".
    if (null == fieldType) {
      StringBuilder builder = new StringBuilder("Can't find custom field type with name ");
      builder.append(typeName).append(". Known names are ");
      builder.append('[').append(IterableUtils.join(SetSequence.fromSet(MapSequence.fromMap(namesToTypes).keySet()), ", ")).append(']');
      throw new IllegalArgumentException(builder.toString());
    }
    return fieldType;
  }

  public List<CustomFieldType> getTypes() {
    return fieldTypes;
  }

  public void setTypes(List<CustomFieldType> value) {
    this.fieldTypes = value;
    this.namesToTypes = MapSequence.fromMap(new HashMap<String, CustomFieldType>());
    ListSequence.fromList(value).visitAll(new IVisitor<CustomFieldType>() {
      public void visit(CustomFieldType it) {
        // Two types of the same class share a key, so the later one replaces the earlier in the
        // index while both stay in getTypes().
        MapSequence.fromMap(CustomFieldTypeManager.this.namesToTypes).put(it.getClass().getName(), it);
      }
    });
  }
}
