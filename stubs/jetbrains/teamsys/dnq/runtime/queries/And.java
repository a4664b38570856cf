// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.List;

import jetbrains.exodus.database.Entity;

public class And extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) && right.matches(entity);
  }

  @Override
  public List<Entity> sort(List<Entity> entities) {
    return right.sort(left.sort(entities));
  }

  @Override
  public String toString() {
    return "And(" + left + ", " + right + ")";
  }
}
