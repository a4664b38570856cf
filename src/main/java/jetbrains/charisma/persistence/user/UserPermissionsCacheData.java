/*
 * Builds a complete permissions snapshot in its constructor. It first preloads user-to-group
 * membership, group-held and user-held roles (all keyed by entity local id), every project custom
 * field sorted by ordinal, and the projects not flagged needsToContinueImport sorted by
 * PROJECT_COMPARATOR. Then, for each user, it computes a handle from the user's direct UserRoles
 * and groups. It reuses the PermissionData already built for that handle, or builds one. Users
 * with identical role and group combinations therefore share one PermissionData, reachable both by
 * handle and by user key.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.GenericSort;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserPermissionsCacheData {

  private static Log log = LogFactory.getLog(UserPermissionsCacheData.class);

  /**
   * Keyed by handle. One entry can serve many users.
   */
  final Map<String, PermissionData> permissions = new HashMap<String, PermissionData>();
  /**
   * Keyed by user local id. Every user returned by getAll gets an entry.
   */
  final LongHashMap<PermissionData> userPermissions = new LongHashMap<PermissionData>();


  UserPermissionsCacheData() {
    if (log.isTraceEnabled()) {
      // At trace level a Throwable is logged so the stack trace shows what triggered the
      // recalculation.
      log.trace("Start (re)calculating user permissions", new Throwable());
    } else if (log.isInfoEnabled()) {
      log.info("Start (re)calculating user permissions");
    }
    long time = System.nanoTime();
    final Entity allUsersGroup = (Entity) ServiceLocator.getBean("allUsersGroup");
    // Shared single-element group set for users who belong to no group.
    final Set<Entity> allUsersGroupSet = new NanoSet(allUsersGroup);
    // User id to the set of groups that list that user.
    final LongHashMap<Set<Entity>> userData = preloadGroups();
    // Group id to that group's UserRoles and their roles.
    final LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData = preloadGroupRoles();
    // User id to that user's own UserRoles and their roles.
    final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = preloadUserRoles();

    List<Entity> allProjectCustomFields = Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("ProjectCustomField"), "ProjectCustomField", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity pcf) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getOrdinal(pcf);
      }
    }), true))).toListSequence();
    // Projects flagged needsToContinueImport are left out. Both lists are built and sorted once
    // and handed to every PermissionData.
    ArrayList<Entity> sortedProjects = new ArrayList<Entity>(Sequence.fromIterable(QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", Boolean.TRUE)))).toListSequence());
    Collections.sort(sortedProjects, UserImpl.PROJECT_COMPARATOR);
    if (log.isInfoEnabled()) {
      long preloadTime = System.nanoTime() - time;
      // Integer division of nanoseconds by 10^9 truncates: 1,500,000,000 ns prints "1s", and
      // anything under a second prints "0s".
      log.info("Finish preloading security principals in: " + (preloadTime / 1000000000) + "s");
    }

    for (Entity user : QueryOperations.queryGetAll("User")) {
      long userKey = getUserKey(user);
      if (userKey < 0) {
        throw new IllegalStateException("Null user from getAll() for some reason!");
      }
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(userKey);
      Set<Entity> groups = userData.get(userKey);
      Set<Entity> ur = pair == null ? Collections.<Entity>emptySet() : pair.getFirst();
      Set<Entity> r = pair == null ? Collections.<Entity>emptySet() : pair.getSecond();
      // The handle is built before the all-users group is added, from the raw group set (null when
      // the user has no groups). Lookups by handle therefore compare direct memberships only.
      String handle = PermissionData.createHandle(ur, groups);
      if (permissions.containsKey(handle)) {
        userPermissions.put(userKey, permissions.get(handle));
        // A reused entry is not rebuilt, so a user with the same handle gets the same
        // PermissionData object.
        continue;
      }
      if (groups == null) {
        groups = allUsersGroupSet;
      } else {
        // Adds the group to this user's own preloaded set, which is used only for this user.
        groups.add(allUsersGroup);
      }
      PermissionData data = new PermissionData(ur, r, groups, allGroupsData, allProjectCustomFields, sortedProjects, handle);
      userPermissions.put(userKey, data);
      permissions.put(handle, data);
    }
    if (log.isInfoEnabled()) {
      time = System.nanoTime() - time;
      log.info("Finish calculating user permissions in: " + (time / 1000000000) + "s");
    }
  }

  private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadUserRoles() {
    final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
    // Only UserRoles linked to a user; group-held ones are gathered by preloadGroupRoles.
    for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("user", null)))) {
      Entity user = AssociationSemantics.getToOne(userRole, "user");
      // Only the local id is used as the key, so each map holds keys for one entity type only.
      long id = user.getId().getLocalId();
      Set<Entity> ur;
      Set<Entity> r;
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
      if (pair == null) {
        // Both sets are created together on the first UserRole seen for the owner. Two UserRoles
        // pointing at the same role leave ur with 2 entries and r with 1.
        userRoles.put(id, pair = new Pair<Set<Entity>, Set<Entity>>(ur = new HashSet<Entity>(), r = new HashSet<Entity>()));
      } else {
        ur = pair.getFirst();
        r = pair.getSecond();
      }
      ur.add(userRole);
      r.add(AssociationSemantics.getToOne(userRole, "role"));
    }
    return userRoles;
  }

  private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadGroupRoles() {
    final LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
    // Same shape as preloadUserRoles, but keyed by the UserRole's group.
    for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("userGroup", null)))) {
      Entity userGroup = AssociationSemantics.getToOne(userRole, "userGroup");
      long id = userGroup.getId().getLocalId();
      Set<Entity> ur;
      Set<Entity> r;
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
      if (pair == null) {
        userRoles.put(id, pair = new Pair<Set<Entity>, Set<Entity>>(ur = new HashSet<Entity>(), r = new HashSet<Entity>()));
      } else {
        ur = pair.getFirst();
        r = pair.getSecond();
      }
      ur.add(userRole);
      r.add(AssociationSemantics.getToOne(userRole, "role"));
    }
    return userRoles;
  }

  private LongHashMap<Set<Entity>> preloadGroups() {
    LongHashMap<Set<Entity>> userGroups = new LongHashMap<Set<Entity>>();

    for (Entity userGroup : QueryOperations.queryGetAll("UserGroup")) {
      // Inverts each group's user list into user-to-groups. Users in no group get no entry, and
      // the caller maps them to the all-users set.
      for (Entity user : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userGroup, "users"))) {
        long id = user.getId().getLocalId();
        Set<Entity> set = userGroups.get(id);
        if (set == null) {
          userGroups.put(id, set = new HashSet<Entity>());
        }
        set.add(userGroup);
      }
    }
    return userGroups;
  }

  /**
   * -1 marks a null user or null id. The constructor rejects it, and lookups with it find nothing.
   */
  static long getUserKey(Entity user) {
    if (EntityOperations.equals(user, null)) {
      return -1;
    }
    EntityId id = user.getId();
    if (id == null) {
      return -1;
    }
    return id.getLocalId();
  }
}
