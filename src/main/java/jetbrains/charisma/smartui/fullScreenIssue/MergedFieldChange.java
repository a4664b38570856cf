/*
 * Picks which change to show for one field when a new custom-field change and a legacy change of
 * the same name may coexist. The choice is made once in the constructor, and every accessor then
 * forwards to it. The legacy map is shared with the caller, and the matching entry is removed from
 * it, so a later MergedFieldChange built over the same map no longer sees it.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergedFieldChange implements IssueFieldChange {
  private final CustomFieldChange customFieldChange;
  private Map<String, LegacyFieldChange> legacyChanges;

  private final IssueFieldChange changeToShow;

  public MergedFieldChange(CustomFieldChange customFieldChange, Map<String, LegacyFieldChange> legacyChanges) {
    this.customFieldChange = customFieldChange;
    this.legacyChanges = legacyChanges;

    changeToShow = findChangeToShow();
  }

  @Nullable
  public String getNextValue() {
    return changeToShow.getNextValue();
  }

  public Iterable<String> getNextValues() {
    return changeToShow.getNextValues();
  }

  @Nullable
  public String getPreviousValue() {
    return changeToShow.getPreviousValue();
  }

  public Iterable<String> getPreviousValues() {
    return changeToShow.getPreviousValues();
  }

  @NotNull
  public String getFieldName() {
    return changeToShow.getFieldName();
  }

  @Override
  public String getCustomFieldChangePresenation() {
    return changeToShow.getCustomFieldChangePresenation();
  }

  /**
   * Null means the change is hidden, and both has-methods then report false.
   */
  public boolean hasChanges() {
    return changeToShow != null
      ? changeToShow.hasChanges()
      : false;
  }

  public boolean hasVisibleChanges() {
    return changeToShow != null
      ? changeToShow.hasVisibleChanges()
      : false;
  }

  private IssueFieldChange findChangeToShow() {
    IssueFieldChange change = customFieldChange;
    // Legacy entries are keyed by the lower-cased field name, e.g. custom field "Priority" looks
    // up "priority".
    final String legacyKey = customFieldChange.getFieldName().toLowerCase();
    final LegacyFieldChange legacyChange = MapSequence.fromMap(legacyChanges).get(legacyKey);
    if (legacyChange != null) {
      // The entry is removed whenever a match is found, whichever change ends up shown.
      MapSequence.fromMap(legacyChanges).removeKey(legacyKey);
      // meaningful change in new curstom value
      if (customFieldChange.hasChanges()) {
        // but if there're meaningful changes in legacy custom value, we should show both
        if (legacyChange.hasChanges()) {
          final String curCustomValueIfShownFully = customFieldChange.getNextValue();
          // When both sides changed, a synthetic change runs from the legacy previous value to the
          // custom next value. This is skipped if there is no legacy previous value, or if it
          // equals the custom next value ignoring case, e.g. legacy "Open" and custom "open", and
          // then nothing is shown.
          if (legacyChange.hasPrev() && !StringUtils.equalsIgnoreCase(legacyChange.getPreviousValue(), curCustomValueIfShownFully)) {
            change = new IssueFieldChange() {

              @Override
              public boolean hasChanges() {
                // every legacy change we can show means change in UI.
                return true;
              }

              public boolean hasVisibleChanges() {
                return true;
              }

              @NotNull
              public String getFieldName() {
                return legacyChange.getFieldName();
              }

              @Nullable
              public String getPreviousValue() {
                return legacyChange.getPreviousValue();
              }

              public Iterable<String> getPreviousValues() {
                return legacyChange.getPreviousValues();
              }

              @Nullable
              public String getNextValue() {
                // Captured once when the change is chosen, so this value does not follow later
                // results of the custom change.
                return curCustomValueIfShownFully;
              }

              public Iterable<String> getNextValues() {
                return Sequence.singleton(curCustomValueIfShownFully);
              }

              @Override
              public String getCustomFieldChangePresenation() {
                StringBuilder sb = new StringBuilder();

                final String removed = legacyChange.getPreviousValue();
                final String added = curCustomValueIfShownFully;
                boolean hasOld = removed != null;

                if (hasOld) {
                  AbstractFieldChange.appendBuilder(sb, "removed-value", removed, false);
                }
                if (added != null) {
                  String cssClass = hasOld ? "single-value added-value" : "added-value";
                  AbstractFieldChange.appendBuilder(sb, cssClass, added, hasOld);
                }

                return sb.toString();
              }
            };
          }
          // just cannot show any single value in ui, we should ignore it
          else {
            change = null;
          }
        }
      } else {
        // A custom change without changes yields to the legacy one. When only the custom side
        // changed, the custom change is kept as set at the start.
        change = legacyChange;
      }
    }

    return change;
  }
}
