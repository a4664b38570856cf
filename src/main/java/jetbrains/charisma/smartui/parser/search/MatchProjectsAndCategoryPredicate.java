package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

/**
 * Keeps the tree values that make sense where they are typed: a custom field name only if the user
 * can read the field in one of the projects in scope; a value only if it fits the context and is
 * accepted by one of the given fields (by its own alone filter group when no fields are given) for
 * those projects.
 */
public class MatchProjectsAndCategoryPredicate implements IPredicate<Object> {
  private final Context context;
  private final Context.Activity activity;
  private final Iterable<Entity> projects;
  private final Iterable<BaseField> fields;

  public MatchProjectsAndCategoryPredicate(Context context, Context.Activity activity, Iterable<Entity> projects, Iterable<BaseField> fields) {
    this.context = context;
    this.activity = activity;
    this.projects = (projects != null ? projects : new java.util.ArrayList<Entity>());
    this.fields = fields;
  }

  public boolean matches(Object value) {
    if (value instanceof CustomFieldNode) {
      return ((CustomFieldNode) value).isReadAccessibleInProjects(activity, projects);
    }
    if (value instanceof BaseFieldNode) {
      return !(((BaseFieldNode) value).expired);
    }
    if (value instanceof IFilterField) {
      IFilterField filterField = (IFilterField) value;
      if (context != null && !(filterField.matchesContext(context))) {
        return false;
      }
      return findField(filterField) != null;
    }
    return true;
  }

  /**
   * The first of the fields that accepts the value; without fields, the value's alone filter
   * group if it accepts it. Null when none does.
   */
  public BaseField findField(Object value) {
    if (!(value instanceof IFilterField)) {
      return null;
    }
    IFilterField filterField = (IFilterField) value;
    if (fields == null) {
      BaseField group = filterField.getAloneFilterGroup();
      return (group != null && group.acceptsFieldValue(context, activity, projects, filterField) ? group : null);
    }
    for (BaseField field : fields) {
      if (field != null && field.acceptsFieldValue(context, activity, projects, filterField)) {
        return field;
      }
    }
    return null;
  }
}
