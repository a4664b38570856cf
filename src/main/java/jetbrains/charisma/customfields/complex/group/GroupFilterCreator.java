/*
 * Turns a user group chosen in an issue search into issue filters, so queries such as "reporter",
 * "updater", "voted by" or "commented by" a group work. For a normal group it runs the per-user
 * filter from UserFilterCreator for each member and joins the results. Large groups either raise a
 * HeavyRequestException or, for single-user fields, are handled by removing the issues of users
 * outside the group. The "all users" group short-cuts to a query over every issue. Static helpers
 * register group names as search keywords and test one issue against a group without running a
 * query.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.BaseComplexFilterCreator;
import jetbrains.charisma.customfields.complex.user.UserFilterCreator;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.charisma.smartui.parser.search.HeavyRequestException;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class GroupFilterCreator extends BaseComplexFilterCreator<Entity> implements PredefinedFieldValue {

  public static final String GROUP = "GROUP";
  /**
   * Names of the keyword trees a group value may be found in: the empty-value tree and the group
   * tree.
   */
  public static final Iterable<String> GROUP_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", GROUP);
  private static final String DESCRIPTION = "user group";
  /**
   * Most users the filter will loop over one by one; above this the request is refused as too
   * heavy.
   */
  private static final int MAX_USERS_HANDLED = 200;

  public GroupFilterCreator(Entity group, int matchingStart) {
    super(group, matchingStart, (SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"));
  }


  protected String getName(Entity value) {
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "All Users");
  }


  public String getDescription() {
    return DESCRIPTION;
  }


  /**
   * A group is offered only for the fields user filters accept, and only if the group is visible
   * in the given context.
   */
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return Sequence.fromIterable(UserFilterCreator.ACCEPTABLE_FIELDS).contains(field) && context.isVisibleGroup(this.getFilterValue());
  }


  /**
   * Each supported field pairs a query used for the "all users" group with the per-user filter.
   * Voted-by and commented-by are multi-user fields, so they pass false; reporter and updater pass
   * true, which allows the exclusion shortcut. For the all-users group, voted-by keeps issues with
   * more than zero votes, and commented-by keeps issues with at least one comment.
   */
  public Iterable<Entity> filter(final PredefinedField field, final Context context, Entity me) {
    final _FunctionTypes._return_P1_E0<? extends Iterable<Entity>, ? super Entity> getForUser = new _FunctionTypes._return_P1_E0<Iterable<Entity>, Entity>() {
      public Iterable<Entity> invoke(Entity user) {
        return UserFilterCreator.filter(field, user);
      }
    };
    if (PredefinedField.VOTED_BY.equals(field)) {
      return this.filter(false, new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.<Entity>query(null, "Issue", new PropertyRange("votes", PrimitiveAssociationSemantics.nextGreater(0, Integer.class), PrimitiveAssociationSemantics.positiveInfinity(Integer.class)));
        }
      }, getForUser, "Request \"voted by: {%s}\" is too heavy");
    }
    if (PredefinedField.COMMENTED_BY.equals(field)) {
      return this.filter(false, new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.<Entity>query(null, "Issue", new LinkNotNull("comments"));
        }
      }, getForUser, "Request \"commented by: {%s}\" is too heavy");
    }
    if (PredefinedField.BY.equals(field)) {
      return this.filter(true, new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.<Entity>queryGetAll("Issue");
        }
      }, getForUser, "Request \"reporter: {%s}\" is too heavy");
    }

    if (PredefinedField.UPDATED_BY.equals(field)) {
      return this.filter(true, new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return QueryOperations.<Entity>queryGetAll("Issue");
        }
      }, getForUser, "Request \"updater: {%s}\" is too heavy");
    }

    // Any other field matches no issue.
    return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
  }


  /**
   * Builds the result from the members' own filters. An issue reported by an outsider cannot also
   * be reported by a member, so for single-user fields a large group can be handled by starting
   * from all issues and removing what each non-member matched. Example: 1000 users and a group of
   * 900 gives 900 > 500, so 100 outsiders are excluded. With a group of 600, the 400 outsiders are
   * above 200, so the request is rejected.
   */
  public Iterable<Entity> filter(boolean singleValueField, _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getForAllUsers, _FunctionTypes._return_P1_E0<? extends Iterable<Entity>, ? super Entity> getForUser, String heavyRequestMessage) {
    Entity group = getFilterValue();
    // The all-users group skips membership entirely and returns the supplied query.
    if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      return getForAllUsers.invoke();
    }
    Iterable<Entity> groupUsers = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group);
    int groupSize = QueryOperations.getSize(groupUsers);
    int usersSize;
    // for single-valued fields with a large group, exclude the issues of the users outside the group instead
    if (singleValueField && groupSize > (usersSize = QueryOperations.getSize(QueryOperations.<Entity>queryGetAll("User"))) / 2) {
      if (usersSize - groupSize > MAX_USERS_HANDLED) {
        throw new HeavyRequestException(String.format(heavyRequestMessage, (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
      }
      Iterable<Entity> result = QueryOperations.<Entity>queryGetAll("Issue");
      for (Entity user : Sequence.fromIterable(QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("User"), groupUsers))) {
        result = QueryOperations.exclude(result, getForUser.invoke(user));
      }
      return result;
    }
    // Reached for multi-user fields or groups of at most half the users; then the members
    // themselves must number 200 or fewer.
    if (groupSize > MAX_USERS_HANDLED) {
      throw new HeavyRequestException(String.format(heavyRequestMessage, (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
    }
    // Starts from an empty, Issue-typed result and unions each member's issues into it.
    Iterable<Entity> result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    for (Entity user : Sequence.fromIterable(groupUsers)) {
      result = QueryOperations.union(result, getForUser.invoke(user));
    }
    return result;
  }


  public Boolean matchesIssue(Entity it, final PredefinedField filterGroup, Context context, Entity me) {
    return GroupFilterCreator.matchesIssue(it, filterGroup, this);
  }


  /**
   * Projects that have a group custom field built from the given prototype, each listed once.
   */
  public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
    return QueryOperations.<Entity>selectDistinct(QueryOperations.<Entity>query(null, "GroupProjectCustomField", new LinkEqual("prototype", customFieldPrototype)), "project");
  }


  /**
   * Registers an empty prefix tree under GROUP before installing every user group, so the
   * installer has a tree to put group names into.
   */
  public static void installKeyWords(EntityKeyWordInstaller installer) {
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(GROUP, new WildcardPrefixCollection<IFilterField>(new PrefixTree<IFilterField>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);
    installer.install(QueryOperations.<Entity>queryGetAll("UserGroup"));

  }


  /**
   * Each group's name becomes a space-separated keyword that creates a GroupFilterCreator; the
   * installer listens to UserGroup events.
   */
  public static EntityKeyWordInstaller createInstaller() {
    return new SpaceSeparatedInstaller<Entity>(GROUP, false) {
      protected String getOption(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users");
      }


      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new GroupFilterCreator(entity, matchingStart);
      }


      public void listen() {
        EventsMultiplexer.getInstance().addListener("UserGroup", this);
      }


      // A group name equal, ignoring case, to a reserved user name cannot become a keyword. Other
      // words are left to the base rule.
      protected boolean isTabooWord(String key) {
        return StringUtils.isNotEmpty(key) && Sequence.fromIterable(UserFilterCreator.TABOO_USER_NAMES).contains(key.toLowerCase()) || super.isTabooWord(key);
      }

    };
  }


  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, Entity value) {
    return findKeyWord(keyWordBundle, GroupFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "All Users"), GROUP, value);
  }


  /**
   * Checks one issue in memory and mirrors the query logic of filter. It returns null for fields
   * it does not handle, so callers can tell "not applicable" from false.
   */
  public static Boolean matchesIssue(final Entity it, final PredefinedField field, final GroupFilterCreator groupFilterCreator) {
    final Entity group = groupFilterCreator.getFilterValue();

    // With the all-users group, reporter and updater always match, and voted-by and commented-by
    // only need any vote or comment.
    if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      if (PredefinedField.VOTED_BY.equals(field)) {
        return (Integer) PrimitiveAssociationSemantics.get(it, "votes", Integer.class, null) > 0;
      } else if (PredefinedField.COMMENTED_BY.equals(field)) {
        return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.<Entity>getToMany(it, "comments"))).isNotEmpty();
      } else if (PredefinedField.BY.equals(field) || PredefinedField.UPDATED_BY.equals(field)) {
        return true;
      }
      return null;
    }

    if (PredefinedField.BY.equals(field)) {
      return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.<Entity>getToOne(it, "reporter"));
    }

    if (PredefinedField.UPDATED_BY.equals(field)) {
      return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), AssociationSemantics.<Entity>getToOne(it, "updatedBy"));
    }
    // Multi-user fields match when the group shares at least one user with the issue's voters or
    // commenters.
    if (PredefinedField.VOTED_BY.equals(field)) {
      return !QueryOperations.isEmpty(QueryOperations.<Entity>intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(it, "voters"))));
    }

    if (PredefinedField.COMMENTED_BY.equals(field)) {
      return !QueryOperations.isEmpty(QueryOperations.<Entity>intersect(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group), IssueCommentImpl.getCommenters(it)));
    }
    return null;
  }

}
