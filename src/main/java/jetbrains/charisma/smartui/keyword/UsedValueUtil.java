/*
 * Gathers, for one predefined search field, the suggestion values that actually occur in a given
 * set of issues, returning them as filter fields together with a count. `getUsedValues` picks a
 * branch by field. User fields go through `users`, which puts the current user first and an
 * empty-user entry second, then everyone else. Date fields go through `periods`, which keeps each
 * named period that matches at least one issue. Project and tag fields are built inline. Every
 * filter field is resolved through the `keyWordBundle` bean from the service locator.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.TagFilterCreator;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;

public class UsedValueUtil {

  /**
   * Returns a pair of (filter fields, count) for `field`. For `VOTES`, `ISSUE`, `SUMMARY`, `LINKS`
   * and any unmatched field the pair is (null, 0), so callers must accept a null sequence.
   * `singleProject` and `contextProject` are not read by any branch.
   */
  public static Tuples._2<Iterable<IFilterField>, Integer> getUsedValues(PredefinedField field, final Iterable<Entity> issues, final Entity singleProject, final Entity contextProject, final Entity meUser) {
    if (PredefinedField.BY.equals(field)) {
      Iterable<Entity> nonEmptyUsers = issues;
      // `hasEmpty` is true when at least one issue has no reporter; only then are those issues
      // filtered out, so the distinct set below is taken over issues that have a reporter.
      boolean hasEmpty = !(QueryOperations.isEmpty(QueryOperations.query(issues, "Issue", new LinkEqual("reporter", null))));
      if (hasEmpty) {
        nonEmptyUsers = QueryOperations.query(issues, "Issue", new UnaryNot(new LinkEqual("reporter", null)));
      }
      // Distinct reporters of the remaining issues; `users` uses this both to build the filters
      // and to compute the count.
      Iterable<Entity> otherUsers = QueryOperations.selectDistinct(nonEmptyUsers, "reporter");
      return users(meUser, hasEmpty, otherUsers);
    } else if (PredefinedField.VOTES.equals(field)) {
      return MultiTuple.from(null, 0);
    } else if (PredefinedField.ISSUE.equals(field)) {
      return MultiTuple.from(null, 0);
    } else if (PredefinedField.UPDATED.equals(field)) {
      // Each date branch passes `periods` a callback that narrows the issues to one named period,
      // using the current resident, by the field's own timestamp: updated here, created and
      // resolved below.
      return periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, NamedDatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(NamedDatePeriod d, Iterable<Entity> i) {
          return d.filterByUpdated(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      Iterable<Entity> nonEmptyUsers = issues;
      boolean hasEmpty = !(QueryOperations.isEmpty(QueryOperations.query(issues, "Issue", new LinkEqual("updatedBy", null))));
      if (hasEmpty) {
        nonEmptyUsers = QueryOperations.query(issues, "Issue", new UnaryNot(new LinkEqual("updatedBy", null)));
      }
      Iterable<Entity> otherUsers = QueryOperations.selectDistinct(nonEmptyUsers, "updatedBy");
      return users(meUser, hasEmpty, otherUsers);
    } else if (PredefinedField.PROJECT.equals(field)) {
      // Distinct projects of the issues, ordered by `name` ascending; the count is the number of
      // these projects.
      final Iterable<Entity> values = QueryOperations.query(QueryOperations.selectDistinct(issues, "project"), "Project", new SortByProperty(null, "name", true));
      return MultiTuple.from(Sequence.fromIterable(values).select(new ISelector<Entity, IFilterField>() {
        public IFilterField select(Entity it) {
          return ProjectFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
        }
      }), QueryOperations.getSize(values));
    } else if (PredefinedField.CREATED.equals(field)) {
      return periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, NamedDatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(NamedDatePeriod d, Iterable<Entity> i) {
          return d.filterByCreated(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.RESOLVED.equals(field)) {
      return periods(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, NamedDatePeriod, Iterable<Entity>>() {
        public Iterable<Entity> invoke(NamedDatePeriod d, Iterable<Entity> i) {
          return d.filterByResolved(i, CurrentUserResidence.getResident());
        }
      });
    } else if (PredefinedField.SUMMARY.equals(field)) {
      return MultiTuple.from(null, 0);
    } else if (PredefinedField.TAG.equals(field)) {
      // Distinct tags across all issues, reduced by `applyPermissions` for `meUser`, then sorted
      // by `name` ascending.
      Iterable<Entity> foundValues = QueryOperations.query(IssueTagImpl.applyPermissions(meUser, QueryOperations.selectManyDistinct(issues, "tags")), "IssueTag", new SortByProperty(null, "name", true));

      // The `Star` tag of `meUser` is kept as `favorites` only if it is among the found tags;
      // otherwise `favorites` is null and nothing is prepended.
      Entity f = IssueTagImpl.getTag(meUser, "Star", false);
      Entity favorites = (QueryOperations.contains(foundValues, f) ? f : null);
      Iterable<Entity> explicit = IssueTagImpl.whereExplicit(foundValues);

      // The user's own tags come before shared ones, and each group keeps the name order from the
      // query above, e.g. own [a, c] and shared [b] give a, c, b.
      Iterable<Entity> ownTags = QueryOperations.query(explicit, "IssueTag", new LinkEqual("owner", meUser));
      Iterable<Entity> sharedTags = QueryOperations.query(explicit, "IssueTag", new UnaryNot(new LinkEqual("owner", meUser)));
      Iterable<Entity> result = QueryOperations.concat(ownTags, sharedTags);

      if (!(EntityOperations.equals(favorites, null))) {
        result = QueryOperations.concat(QueryOperations.singleton(favorites), result);
      }

      // The count is the size of the final sequence, so it includes the favorites tag when that
      // was prepended.
      return MultiTuple.from(Sequence.fromIterable(result).select(new ISelector<Entity, IFilterField>() {
        public IFilterField select(Entity it) {
          return TagFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
        }
      }), QueryOperations.getSize(result));
    } else if (PredefinedField.LINKS.equals(field)) {
      return MultiTuple.from(null, 0);
    } else {
      return MultiTuple.from(null, 0);
    }
  }

  /**
   * Builds the user filter list in the order: me entry, empty-user entry, then the other users
   * sorted by `fullName`. Example: distinct users {me, Ann, Bob} with some empty issues give [me,
   * empty, Ann, Bob] and count 1 + 3 = 4.
   */
  private static Tuples._2<Iterable<IFilterField>, Integer> users(final Entity meUser, boolean hasEmpty, Iterable<Entity> nonEmptyUsers) {
    boolean hasMe = QueryOperations.contains(nonEmptyUsers, meUser);
    Iterable<Entity> otherUsers = nonEmptyUsers;
    Iterable<IFilterField> me = null;
    if (hasMe) {
      me = Sequence.singleton(UserFieldService.findMyField((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")));
      // The current user is removed from the sorted list so that it appears once, as the dedicated
      // me entry.
      otherUsers = QueryOperations.exclude(nonEmptyUsers, QueryOperations.singleton(meUser));
    }
    Iterable<IFilterField> empty = null;
    if (hasEmpty) {
      empty = Sequence.singleton(UserFieldService.findEmptyUserField((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")));
    }
    Iterable<Entity> sortedUsers = QueryOperations.query(otherUsers, "User", new SortByProperty(null, "fullName", true));
    Iterable<IFilterField> users = Sequence.fromIterable(sortedUsers).select(new ISelector<Entity, IFilterField>() {
      public IFilterField select(Entity it) {
        return UserFieldService.findUserField((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
      }
    });
    // `me` and `empty` stay null when their case does not apply; the concatenation relies on
    // `Sequence.fromIterable` of null adding nothing.
    Iterable<IFilterField> foundFilters = Sequence.fromIterable(me).concat(Sequence.fromIterable(empty)).concat(Sequence.fromIterable(users));
    // The count uses the full distinct set, including the current user, plus one when an empty
    // reporter or updater exists.
    return MultiTuple.from(foundFilters, (hasEmpty ? 1 : 0) + QueryOperations.getSize(nonEmptyUsers));
  }

  /**
   * Tests every period from `NamedDatePeriod.getFilterPeriods()` in that order and keeps each
   * period for which `filterBy` returns a non-empty result. The count is the number of periods
   * kept.
   */
  private static Tuples._2<Iterable<IFilterField>, Integer> periods(final Iterable<Entity> issues, _FunctionTypes._return_P2_E0<? extends Iterable<Entity>, ? super NamedDatePeriod, ? super Iterable<Entity>> filterBy) {
    List<IFilterField> foundFilters = ListSequence.fromList(new ArrayList<IFilterField>());
    for (NamedDatePeriod datePeriod : Sequence.fromIterable(NamedDatePeriod.getFilterPeriods())) {
      if (!(QueryOperations.isEmpty(filterBy.invoke(datePeriod, issues)))) {
        IFilterField filterField = NamedDatePeriodFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), datePeriod);
        ListSequence.fromList(foundFilters).addElement(filterField);
      }
    }
    return MultiTuple.from(foundFilters, ListSequence.fromList(foundFilters).count());
  }

}
