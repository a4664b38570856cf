/*
 * Search field for a custom field holding one user group. Filtering and per-issue matching both
 * use linkName: the id that the prototype's persistent class gives the custom field prototype,
 * used here as the issue link name. A GroupFilterCreator value becomes a link-equality query or
 * check against its group. Any other filter value goes to the superclass. matches is the per-issue
 * hook that subclasses override, and sorting orders issues by the linked group's name.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A single-group custom field named in a search ("Visible to: developers"): matches issues whose
 * field holds that group.
 */
public class ParserSingleGroupField extends CategorizedCustomField {
  public ParserSingleGroupField(Entity customFieldPrototype) {
    super(customFieldPrototype);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return GroupFilterCreator.GROUP_TREES;
  }

  protected String linkName() {
    // Computed on every call from the current prototype, so the link name is not cached in the
    // field.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof GroupFilterCreator) {
      // A null source queries all Issue entities for those whose link points to the chosen group.
      return QueryOperations.query(null, "Issue", new LinkEqual(linkName(), ((GroupFilterCreator) filterField).getFilterValue()));
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof GroupFilterCreator) {
      // The single-issue counterpart of filter. Both must accept the same issues, or filtered
      // lists and issue checks disagree.
      return matches(issue, ((GroupFilterCreator) filterField).getFilterValue());
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  protected boolean matches(Entity issue, Entity group) {
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, linkName()), group);
  }

  /**
   * By the group's name.
   */
  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction sorts ascending. For example, ascDirection null gives true, and
    // Boolean.FALSE gives descending.
    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "UserGroup", "name", linkName(), ascDirection == null || ascDirection));
  }
}
