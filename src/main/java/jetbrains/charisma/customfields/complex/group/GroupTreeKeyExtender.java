/*
 * Adds the extra tree key "GROUP" to four predefined user-related search fields (updated by,
 * commented by, by and voted by), so group values can be offered for them.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.plugins.FieldTreeKeyExtender;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class GroupTreeKeyExtender implements FieldTreeKeyExtender {
  private Set<BaseField> groupFields;

  public GroupTreeKeyExtender() {
    groupFields = SetSequence.fromSetAndArray(new HashSet<BaseField>(), new BaseField[]{PredefinedField.UPDATED_BY, PredefinedField.COMMENTED_BY, PredefinedField.BY, PredefinedField.VOTED_BY});
  }

  public Iterable<String> getAdditionalTreeKeys(BaseField field) {
    // Fields outside the set get null rather than an empty sequence.
    return (SetSequence.fromSet(groupFields).contains(field) ? Sequence.<String>singleton("GROUP") : null);
  }
}
