/*
 * Looks up the one UserGroup entity whose allUsersGroup property is true. If the first query finds
 * nothing, it runs an intermediate commit of the current transient session and queries once more.
 * If the second query also misses, it fails with an IllegalStateException.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AllUsersGroupFactory {
  public AllUsersGroupFactory(Entity root) {
  }

  public Entity getOrCreate() {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE)));
    if (EntityOperations.equals(result, null)) {
      // On a first miss, pending changes of this session are committed before the identical query
      // is repeated.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      result = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE)));
      if (EntityOperations.equals(result, null)) {
        throw new IllegalStateException("All Users group not found in database. Try to init UserGroupRoot first");
      }
    }
    return result;
  }
}
