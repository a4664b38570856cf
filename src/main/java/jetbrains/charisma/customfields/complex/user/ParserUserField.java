/*
 * Turns user and group values in a search into issue queries and per-issue checks for one user
 * custom field prototype, and lists the values that the issues in view use. usersOf maps "me", a
 * user keyword or a group keyword to a set of users. filter unions the issues linked to each of
 * those users, and matchesIssue checks one issue's link; both reach the link through the
 * prototype's id. Any other value falls back to the base class. The multivalue flag decides
 * whether the issue is read as holding one user or many through that link.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.group.GroupFilterCreator;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A user custom field named in a search ("Assignee: jdoe", "Assignee: me", "Assignee: developers").
 * An issue matches a user when the field holds that user (or, for "me", the searching user), and a
 * group when it holds one of the group's users.
 */
public class ParserUserField extends CategorizedCustomField {
  /**
   * Whether issues hold several users in this field; matchesIssue then reads the link as to-many.
   */
  private final boolean multivalue;
  /**
   * Supplies the empty-value filter and the selection of used values for this field type.
   */
  private final UserFieldType customFieldType;

  public ParserUserField(Entity customFieldPrototype, boolean multivalue, UserFieldType customFieldType) {
    super(customFieldPrototype);
    this.multivalue = multivalue;
    this.customFieldType = customFieldType;
  }

  @Override
  public boolean isMultivalue() {
    return multivalue;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return UserFilterCreator.USER_TREES;
  }

  /**
   * A user field is listed in the filters sidebar and the report axes, with its used values.
   */
  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  /**
   * As for a bundle field: one empty keyword per project whose issues leave the field empty (where
   * the field is accessible), then the users the issues hold, by full name.
   */
  @Override
  public Tuples._2<Iterable<IFilterField>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity contextProject, Entity meUser) {
    // Issues filtered with a null value; they are taken as those leaving the field empty, and they
    // are excluded before users are collected.
    Iterable<Entity> emptyValueIssues = customFieldType.filter(issues, getCustomFieldPrototype(), null);
    List<IFilterField> emptyFields = ListSequence.fromList(new ArrayList<IFilterField>());
    // Each project among those issues appears once, because of selectDistinct on the project link;
    // a project whose field is missing or not accessible adds no keyword.
    for (Entity project : Sequence.fromIterable(QueryOperations.selectDistinct(emptyValueIssues, "project"))) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, getCustomFieldPrototype());
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isAccessible(true, projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), projectCustomField));
      }
    }
    // Users come only from issues outside the empty set, sorted by full name ascending.
    Iterable<Entity> users = QueryOperations.query(customFieldType.selectValues(QueryOperations.exclude(issues, emptyValueIssues), getCustomFieldPrototype()), "User", new SortByProperty(null, "fullName", true));
    Iterable<IFilterField> userFields = Sequence.fromIterable(users).select(new ISelector<Entity, IFilterField>() {
      public IFilterField select(Entity it) {
        return UserFieldService.findUserField((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
      }
    });
    // The count is the number of empty keywords plus the number of users; for example, two
    // projects with the field empty and five users give seven.
    return MultiTuple.<Iterable<IFilterField>,Integer>from(ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(userFields)), Integer.valueOf(ListSequence.fromList(emptyFields).count() + QueryOperations.getSize(users)));
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // A user value is accepted against the projects whose field of this prototype offers the user.
    if (value instanceof UserFilterCreator) {
      // For "me" this set is every project with a field of this prototype, as MyFilterCreator
      // returns.
      return acceptsFieldValue(projects, ((UserFilterCreator) value).getProjectsUsingValue(getCustomFieldPrototype()));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  private String linkName() {
    // The prototype's id names the issue link that holds this field's users; filter, matchesIssue
    // and sort all use it.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
  }

  /**
   * The users a user or group value stands for; null for other values.
   */
  private Iterable<Entity> usersOf(IFilterField filterField, Entity me) {
    // Checked before UserFilterCreator because MyFilterCreator extends it; in the other order,
    // "me" would resolve through getFilterValue instead of through the me argument.
    if (filterField instanceof MyFilterCreator) {
      return QueryOperations.singleton(me);
    }
    if (filterField instanceof UserFilterCreator) {
      return QueryOperations.singleton(((UserFilterCreator) filterField).getFilterValue());
    }
    if (filterField instanceof GroupFilterCreator) {
      Entity group = ((GroupFilterCreator) filterField).getFilterValue();
      // A group stands for its users, including the users of its child groups.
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
    // The issues of each user are joined one by one; result stays null until the first user is
    // seen.
    Iterable<Entity> result = null;
    for (Entity user : users) {
      Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual(linkName(), user));
      result = result == null ? issues : QueryOperations.union(result, issues);
    }
    // No users, such as an empty group, gives an empty typed Issue iterable rather than null.
    return result == null ? new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY) : result;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    Iterable<Entity> users = usersOf(filterField, me);
    if (users == null) {
      return super.matchesIssue(issue, filterField, context, me);
    }
    // For a multi-value field, an issue matches when any user it holds is among the users; an
    // issue holding A and B against a group of B and C matches.
    if (multivalue) {
      for (Entity value : AssociationSemantics.getToMany(issue, linkName())) {
        if (QueryOperations.contains(users, value)) {
          return true;
        }
      }
      return false;
    }
    Entity value = AssociationSemantics.getToOne(issue, linkName());
    // A single-value field left empty never matches.
    return !EntityOperations.equals(value, null) && QueryOperations.contains(users, value);
  }

  /**
   * By the user's login.
   */
  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction sorts ascending.
    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "login", linkName(), ascDirection == null || ascDirection));
  }
}
