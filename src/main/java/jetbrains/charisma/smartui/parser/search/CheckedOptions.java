/*
 * Tracks which filter values are checked for each field of a parsed search request, and renders
 * the request back to text after each change. setChecked and setAllChecked change the shared
 * checkedParams map and then return the rendered request. When the map exists, the request is
 * conjoined with the checked values; when it is null, the request is printed unchanged. The
 * request node is fixed at construction, and reset clears the selection so that the next render
 * prints the request as is.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CheckedOptions {

  /**
   * Used as the base for every render; it is never replaced after construction.
   */
  private ASTNode searchRequest;

  /**
   * Checked values per field; null until something is checked or after reset.
   */
  private Map<BaseField, Set<IFilterField>> checkedParams;

  public CheckedOptions(ASTNode searchRequest) {
    this.searchRequest = searchRequest;
  }

  public void reset() {
    checkedParams = null;
  }

  public boolean isChecked(@NotNull BaseField field, @NotNull IFilterField value) {
    boolean checked = false;
    if (checkedParams != null) {
      final Set<IFilterField> values = MapSequence.fromMap(checkedParams).get(field);
      if (values != null) {
        checked = SetSequence.fromSet(values).contains(value);
      }
    }
    return checked;
  }

  /**
   * Applies check or uncheck to each param in order, so a param listed twice with the same flag
   * ends in the same state as one listed once. Returns the re-rendered request.
   */
  public String setChecked(Iterable<FilterParam> filterParams, boolean checked) {
    for (FilterParam filterParam : Sequence.fromIterable(filterParams)) {
      if (checked) {
        check(filterParam.getFilterGroup(), filterParam.getFilterField());
      } else {
        uncheck(filterParam.getFilterGroup(), filterParam.getFilterField());
      }
    }
    return applyFilterParams();
  }

  private void check(@NotNull BaseField field, @NotNull IFilterField value) {
    // The map and each per-field set are created lazily; LinkedHashSet keeps values in the order
    // they were first checked and ignores duplicates.
    if (checkedParams == null) {
      checkedParams = MapSequence.fromMap(new HashMap<BaseField, Set<IFilterField>>());
    }
    Set<IFilterField> values = MapSequence.fromMap(checkedParams).get(field);
    if (values == null) {
      values = SetSequence.fromSet(new LinkedHashSet<IFilterField>());
      MapSequence.fromMap(checkedParams).put(field, values);
    }
    SetSequence.fromSet(values).addElement(value);
  }

  /**
   * Does nothing when the field has no recorded values. Removing the last value drops the field,
   * as setAllChecked does, so it no longer restricts the request.
   */
  private void uncheck(@NotNull BaseField field, @NotNull IFilterField value) {
    if (checkedParams == null) {
      return;
    }
    Set<IFilterField> values = MapSequence.fromMap(checkedParams).get(field);
    if (values == null) {
      return;
    }
    SetSequence.fromSet(values).removeElement(value);
    if (SetSequence.fromSet(values).isEmpty()) {
      MapSequence.fromMap(checkedParams).removeKey(field);
    }
  }

  /**
   * True when nothing at all is checked or the field's set is empty, meaning the field does not
   * restrict the request.
   */
  public boolean areAllChecked(@NotNull BaseField field) {
    if (checkedParams == null) {
      return true;
    }
    Set<IFilterField> values = MapSequence.fromMap(checkedParams).get(field);
    return SetSequence.fromSet(values).isEmpty();
  }

  /**
   * Removing the field, rather than storing all its values, lifts its restriction; the map itself
   * is kept even when it becomes empty.
   */
  public String setAllChecked(@NotNull BaseField field) {
    if (checkedParams != null) {
      MapSequence.fromMap(checkedParams).removeKey(field);
    }
    return applyFilterParams();
  }

  public boolean isAnyChecked() {
    return MapSequence.fromMap(checkedParams).isNotEmpty();
  }

  /**
   * A map emptied by uncheck or setAllChecked is still non-null, so the request then goes through
   * ConjunctUtil with no entries rather than being printed directly. Only a null map, from never
   * checking or after reset, takes the print path.
   */
  private String applyFilterParams() {
    if (checkedParams != null) {
      return ConjunctUtil.conjunct(searchRequest, checkedParams);
    }
    return RenderingUtil.print(searchRequest);
  }
}
