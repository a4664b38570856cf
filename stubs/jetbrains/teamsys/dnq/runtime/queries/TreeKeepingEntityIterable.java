// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.impl.TransientStoreSessionImpl;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A query: a source (all entities of the type when null), and a tree of conditions and orders.
 * It is worked out afresh each time it is iterated, so it sees the current session's changes.
 */
public class TreeKeepingEntityIterable extends EntityIterableBase {
  private final Iterable<Entity> instance;
  private final String entityType;
  private final NodeBase tree;

  public TreeKeepingEntityIterable(Iterable<Entity> instance, String entityType, NodeBase tree) {
    super(null);
    this.instance = instance;
    this.entityType = entityType;
    this.tree = tree;
  }

  public Iterable<Entity> getInstance() {
    return instance;
  }

  public String getEntityType() {
    return entityType;
  }

  public NodeBase getTree() {
    return tree;
  }

  public NodeBase getOptimizedTree() {
    return tree;
  }

  @Override
  public List<Entity> toList() {
    List<Entity> source = new ArrayList<Entity>();
    if (instance == null) {
      TransientStoreSessionImpl session = (TransientStoreSessionImpl) DnqUtils.getCurrentTransientSession();
      if (session == null) {
        throw new IllegalStateException("Queries run only inside a transient session");
      }
      source.addAll(session.getAllList(entityType));
    } else {
      for (Entity e : instance) {
        if (e != null) {
          source.add(e);
        }
      }
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : source) {
      if (tree == null || tree.matches(e)) {
        result.add(e);
      }
    }
    return tree == null ? result : tree.sort(result);
  }

  @Override
  protected EntityIterator getIteratorImpl() {
    return new EntityIteratorBase.OverList(this, toList());
  }

  @Override
  public long size() {
    return toList().size();
  }

  @Override
  public String toString() {
    return "query " + entityType + " " + tree;
  }
}
