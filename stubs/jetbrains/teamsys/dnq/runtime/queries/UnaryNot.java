// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

public class UnaryNot<T> extends NodeBase {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity) {
    return !child.matches(entity);
  }

  @Override
  public String toString() {
    return "Not(" + child + ")";
  }
}
