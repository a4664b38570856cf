// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Matches every entity. */
public class GetAll extends NodeBase {
  public GetAll() {
  }

  public boolean matches(Entity entity) {
    return true;
  }

  @Override
  public String toString() {
    return "GetAll";
  }
}
