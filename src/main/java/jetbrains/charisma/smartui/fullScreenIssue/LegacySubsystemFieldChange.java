/*
 * Describes how the subsystem association of an issue differs between two versions. Unlike the
 * other legacy changes it takes no getters. It reads the to-one "subsystem" link from both issues
 * and builds its own getter that returns the subsystem's name. The field name is fixed, and the
 * presentation marks old and new names with distinct CSS classes.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacySubsystemFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {
  private Entity prevValue;
  private Entity nextValue;
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter;

  public LegacySubsystemFieldChange(Entity prevIssue, Entity nextIssue) {
    super(prevIssue, nextIssue);

    // get subsystem from prev & next issue
    this.prevValue = AssociationSemantics.getToOne(prevIssue, "subsystem");
    this.nextValue = AssociationSemantics.getToOne(nextIssue, "subsystem");

    this.valueGetter = new _FunctionTypes._return_P1_E0<String, Entity>() {
      @Override
      public String invoke(final Entity subsystem) {
        // Asks for the name with "<no Subsystem>" as the default. A null that still comes back is
        // shown as "<lost change>", so this getter never returns null.
        String name = (String) PrimitiveAssociationSemantics.get(subsystem, "name", String.class, "<no Subsystem>");
        return name == null ? "<lost change>" : name;
      }
    };
  }

  @Nullable
  @Override
  public String getPreviousValue() {
    return this.valueGetter.invoke(this.prevValue);
  }

  @Nullable
  @Override
  public String getNextValue() {
    return this.valueGetter.invoke(this.nextValue);
  }

  @Override
  public boolean hasNext() {
    // The null test goes through EntityOperations.equals, the same way as in the single-field
    // change.
    return !EntityOperations.equals(this.nextValue, null);
  }

  @Override
  public boolean hasPrev() {
    return !EntityOperations.equals(this.prevValue, null);
  }

  @Override
  public boolean hasChanges() {
    return !CustomFieldPrototypeImpl.equals(this.prevValue, this.nextValue);
  }

  @NotNull
  public String getFieldName() {
    return "Subsystem";
  }

  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();

    final String removed = valueGetter.invoke(prevValue);
    final String added = valueGetter.invoke(nextValue);
    boolean hasOld = removed != null;

    if (hasOld) {
      appendBuilder(sb, "removed-value", removed, false);
    }
    if (added != null) {
      // When an old name is present the new one gets "single-value added-value", e.g. removed "UI"
      // then added "Core". With no old name only "added-value" is used.
      String cssClass = hasOld ? "single-value added-value" : "added-value";
      appendBuilder(sb, cssClass, added, false);
    }
    return sb.toString();
  }
}
