/*
 * Collects the values parsed for one field and applies them as an OR. getFiltered unions the issue
 * sets the field finds for each value, and matches tests one issue against each value in turn.
 * collectSearchedValues reports the values only when asked about this field, and append prints
 * them. Values keep the order in which they were added.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.FilterFieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The values given for one field in the old query model; an issue matches when it matches any of
 * them.
 */
public class BaseIssueCategoryFilter {
  private final BaseField field;
  private final List<FilterFieldNode> values = new ArrayList<FilterFieldNode>();

  public BaseIssueCategoryFilter(BaseField field) {
    this.field = field;
  }

  public BaseField getField() {
    return field;
  }

  /**
   * Only the value is kept; the category node and the comma node are accepted but not stored.
   */
  public void add(CategoryNode categoryNode, TextNode commaNode, FilterFieldNode value) {
    values.add(value);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public Iterable<Entity> getFiltered(Context context, Entity me) {
    // This stays null until some value gives a set. So a filter with no values, or whose values
    // all yield null, returns null rather than an empty set.
    Iterable<Entity> result = null;
    for (FilterFieldNode value : values) {
      Iterable<Entity> found = field.filter(value.getFilterField(), context, me);
      if (found != null) {
        result = (result == null ? found : QueryOperations.union(result, found));
      }
    }
    return result;
  }

  public boolean matches(Entity issue, Context context, Entity me) {
    for (FilterFieldNode value : values) {
      Boolean matches = field.matchesIssue(issue, value.getFilterField(), context, me);
      // A null answer from the field counts as no match.
      if (matches != null && matches) {
        return true;
      }
    }
    return false;
  }

  public void collectSearchedValues(BaseField filterGroup, Set<IFilterField> searchedFields) {
    if (field.equals(filterGroup)) {
      for (FilterFieldNode value : values) {
        searchedFields.add(value.getFilterField());
      }
    }
  }

  /**
   * For example, a field presented as State with the values Open and Fixed prints "State: Open,
   * Fixed " with a trailing space.
   */
  public void append(StringBuilder builder) {
    builder.append(field.getPresentation()).append(": ");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(values.get(i).getFilterField().getName());
    }
    builder.append(" ");
  }
}
