package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.group.GroupFilterCreator;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A user custom field named in a search ("Assignee: jdoe", "Assignee: me", "Assignee: developers").
 * An issue matches a user when the field holds that user (or, for "me", the searching user), and a
 * group when it holds one of the group's users.
 */
public class ParserUserField extends CategorizedCustomField {
  private final boolean multivalue;

  public ParserUserField(Entity customFieldPrototype, boolean multivalue, UserFieldType customFieldType) {
    super(customFieldPrototype);
    this.multivalue = multivalue;
  }

  @Override
  public boolean isMultivalue() {
    return multivalue;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return UserFilterCreator.USER_TREES;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // A user value is accepted against the projects whose field of this prototype offers the user.
    if (value instanceof UserFilterCreator) {
      return acceptsFieldValue(projects, ((UserFilterCreator) value).getProjectsUsingValue(getCustomFieldPrototype()));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  private String linkName() {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
  }

  /**
   * The users a user or group value stands for; null for other values.
   */
  private Iterable<Entity> usersOf(IFilterField filterField, Entity me) {
    if (filterField instanceof MyFilterCreator) {
      return QueryOperations.singleton(me);
    }
    if (filterField instanceof UserFilterCreator) {
      return QueryOperations.singleton(((UserFilterCreator) filterField).getFilterValue());
    }
    if (filterField instanceof GroupFilterCreator) {
      Entity group = ((GroupFilterCreator) filterField).getFilterValue();
      return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsersIncludingChildrenGroups(group);
    }
    return null;
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    Iterable<Entity> users = usersOf(filterField, me);
    if (users == null) {
      return super.filter(filterField, context, me);
    }
    Iterable<Entity> result = null;
    for (Entity user : users) {
      Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual(linkName(), user));
      result = result == null ? issues : QueryOperations.union(result, issues);
    }
    return result == null ? new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY) : result;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    Iterable<Entity> users = usersOf(filterField, me);
    if (users == null) {
      return super.matchesIssue(issue, filterField, context, me);
    }
    if (multivalue) {
      for (Entity value : AssociationSemantics.getToMany(issue, linkName())) {
        if (QueryOperations.contains(users, value)) {
          return true;
        }
      }
      return false;
    }
    Entity value = AssociationSemantics.getToOne(issue, linkName());
    return !EntityOperations.equals(value, null) && QueryOperations.contains(users, value);
  }

  /**
   * By the user's login.
   */
  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "login", linkName(), ascDirection == null || ascDirection));
  }
}
