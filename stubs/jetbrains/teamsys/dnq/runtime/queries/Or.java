// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

public class Or extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public Or(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) || right.matches(entity);
  }

  @Override
  public String toString() {
    return "Or(" + left + ", " + right + ")";
  }
}
