/*
 * Picks custom field editors and gathers extra tree keys from two injected lists. get and
 * isOverriden ask each editor, in list order, whether it accepts a project and prototype pair.
 * getAdditionalTreeKeys joins what every extender returns for a field into one sequence.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class CustomFieldEditorManager {
  private List<CustomFieldEditor> myEditors;
  private List<FieldTreeKeyExtender> myTreeKeyExtenders;

  /**
   * The project and prototype are read from the pcf entity's to-one links and offered to each
   * editor in turn. The first editor that accepts wins, so list order sets priority.
   */
  public CustomFieldEditor get(final Entity pcf) {
    return ListSequence.fromList(getEditors()).findFirst(new IWhereFilter<CustomFieldEditor>() {
      public boolean accept(CustomFieldEditor it) {
        return it.isCompatible(AssociationSemantics.getToOne(pcf, "project"), AssociationSemantics.getToOne(pcf, "prototype"));
      }
    });
  }

  /**
   * True when at least one editor accepts the pair; an empty editor list gives false.
   */
  public boolean isOverriden(final Entity project, final Entity prototype) {
    return ListSequence.fromList(getEditors()).any(new IWhereFilter<CustomFieldEditor>() {
      public boolean accept(CustomFieldEditor it) {
        return it.isCompatible(project, prototype);
      }
    });
  }

  public Iterable<String> getAdditionalTreeKeys(final BaseField field) {
    // translate flattens the results: two extenders returning [a] and [b, c] yield a, b, c.
    return ListSequence.fromList(getTreeKeyExtenders()).translate(new ITranslator2<FieldTreeKeyExtender, String>() {
      public Iterable<String> translate(FieldTreeKeyExtender it) {
        return it.getAdditionalTreeKeys(field);
      }
    });
  }

  public List<CustomFieldEditor> getEditors() {
    return myEditors;
  }

  public void setEditors(List<CustomFieldEditor> value) {
    myEditors = value;
  }

  public List<FieldTreeKeyExtender> getTreeKeyExtenders() {
    return myTreeKeyExtenders;
  }

  public void setTreeKeyExtenders(List<FieldTreeKeyExtender> value) {
    myTreeKeyExtenders = value;
  }
}
