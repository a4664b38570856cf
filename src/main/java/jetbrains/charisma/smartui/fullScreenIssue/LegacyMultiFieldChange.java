/*
 * Describes how a multi-valued field differs between two versions of an issue entity. The
 * constructor reads both value collections once through the supplied getter. The added and removed
 * collections are recomputed from them on each call, and the formatting helpers turn their
 * entities into text with the stored value getter. An empty difference becomes null, which the
 * has-methods and the presentation methods test for.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class LegacyMultiFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {

  private Iterable prevValues;
  private Iterable nextValues;

  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter;
  private String myFieldName;

  public LegacyMultiFieldChange(Entity prevIssue, Entity nextIssue, String fieldName, _FunctionTypes._return_P1_E0<? extends Iterable, ? super Entity> issueFieldGetter, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> fieldValueGetter) {
    super(prevIssue, nextIssue);

    //set custom field name
    setFieldName(fieldName);

    //set getter for values
    this.valueGetter = fieldValueGetter;

    prevValues = issueFieldGetter.invoke(prevIssue);
    nextValues = issueFieldGetter.invoke(nextIssue);
  }

  @Nullable
  public String getPreviousValue() {
    // Null when nothing was removed; otherwise all removed values joined by commas, e.g. removed
    // entities with texts A and B give "A, B".
    return getValuePresentation(getRemoved());
  }

  public Iterable<String> getPreviousValues() {
    return getValuesPresentation(getRemoved());
  }

  @Nullable
  public String getNextValue() {
    return getValuePresentation(getAdded());
  }

  public Iterable<String> getNextValues() {
    return getValuesPresentation(getAdded());
  }

  private Iterable getAdded() {
    return exclude(nextValues, prevValues);
  }

  private Iterable getRemoved() {
    return exclude(prevValues, nextValues);
  }

  private Iterable exclude(Iterable l, Iterable r) {
    // Null stands for an empty result, so hasPrev, hasNext and both presentation helpers can test
    // for null instead of iterating again.
    Iterable res = QueryOperations.exclude(l, r);
    return QueryOperations.isEmpty(res) ? null : res;
  }

  public boolean hasChanges() {
    // Compares the two whole collections through CustomFieldPrototypeImpl.equals rather than the
    // computed added and removed differences.
    return !CustomFieldPrototypeImpl.equals(prevValues, nextValues);
  }

  public boolean hasVisibleChanges() {
    return hasChanges();
  }

  public boolean hasPrev() {
    return getRemoved() != null;
  }

  public boolean hasNext() {
    return getAdded() != null;
  }

  private String getValuePresentation(Iterable values) {
    if (values == null) {
      return null;
    }

    // comma-separated text values; any missing value marks the whole change as lost
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (Object val : values) {
      String taken = valueGetter.invoke((Entity) val);
      if (taken == null) {
        // One value without text turns the whole joined string into "<lost change>", even if the
        // other values had text.
        return "<lost change>";
      }
      if (!first) {
        builder.append(", ");
      }
      builder.append(taken);
      first = false;
    }
    return builder.toString();
  }

  private Iterable<String> getValuesPresentation(Iterable sourceValues) {
    if (sourceValues == null) {
      return null;
    }

    return Sequence.fromIterable(sourceValues).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        String taken = valueGetter.invoke(it);
        // Unlike the joined form, a missing text here replaces only its own element.
        return taken == null ? "<lost change>" : taken;
      }
    });
  }

  @Override
  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();

    final Iterable removed = getRemoved();
    final Iterable added = getAdded();

    // Removed values are appended before added ones, each only if that difference is non-empty, so
    // with no difference the result is an empty string.
    if (removed != null) {
      appendBuilder(sb, "removed-value", getValuePresentation(removed), false);
    }
    if (added != null) {
      appendBuilder(sb, "added-value", getValuePresentation(added), false);
    }
    return sb.toString();
  }

  public String getFieldName() {
    return myFieldName;
  }

  private void setFieldName(String s) {
    myFieldName = s;
  }
}
