/*
 * Describes the change of a single-valued field between two issue versions. The constructor pulls
 * the field's entity from each issue with the supplied getter, and every text accessor converts
 * that entity with the value getter on each call.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.Nullable;

public class LegacySingleFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {
  private Entity prevValue;
  private Entity nextValue;
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter;
  private String myFieldName;

  public LegacySingleFieldChange(Entity prevIssue, Entity nextIssue, String fieldName, _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> customFieldGetter, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter) {
    super(prevIssue, nextIssue);

    //set generic custom field name;
    setFieldName(fieldName);

    this.prevValue = customFieldGetter.invoke(prevIssue);
    this.nextValue = customFieldGetter.invoke(nextIssue);
    this.valueGetter = valueGetter;
  }

  @Nullable
  public String getPreviousValue() {
    return valueGetter.invoke(prevValue);
  }

  @Nullable
  public String getNextValue() {
    return valueGetter.invoke(nextValue);
  }

  public boolean hasNext() {
    // The null test goes through EntityOperations.equals rather than ==, and presence depends on
    // the entity, not on whether the value getter yields text.
    return !EntityOperations.equals(nextValue, null);
  }

  public boolean hasPrev() {
    return !EntityOperations.equals(prevValue, null);
  }

  @Override
  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();

    final String removed = valueGetter.invoke(prevValue);
    final String added = valueGetter.invoke(nextValue);
    // Whether old text is present decides the last argument passed when appending the new text.
    // Both parts use an empty CSS class, and missing texts are skipped, so two nulls give an empty
    // string.
    boolean hasOld = removed != null;

    if (hasOld) {
      appendBuilder(sb, "", removed, false);
    }
    if (added != null) {
      appendBuilder(sb, "", added, hasOld);
    }
    return sb.toString();
  }

  public boolean hasChanges() {
    return !CustomFieldPrototypeImpl.equals(prevValue, nextValue);
  }

  public String getFieldName() {
    return myFieldName;
  }

  private void setFieldName(String s) {
    myFieldName = s;
  }
}
