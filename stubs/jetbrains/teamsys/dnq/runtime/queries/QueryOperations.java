// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.impl.ListEntityIterable;

/**
 * Queries and set operations on entity iterables. Results are worked out when iterated, so they
 * follow the changes made in between.
 */
public class QueryOperations {
  private QueryOperations() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends Entity> TreeKeepingEntityIterable query(Iterable<T> source, String entityType, NodeBase tree) {
    return new TreeKeepingEntityIterable((Iterable<Entity>) source, entityType, tree);
  }

  public static TreeKeepingEntityIterable query(String entityType, NodeBase tree) {
    return new TreeKeepingEntityIterable(null, entityType, tree);
  }

  public static TreeKeepingEntityIterable queryGetAll(String entityType) {
    return new TreeKeepingEntityIterable(null, entityType, new GetAll());
  }

  public static boolean isPersistentIterableOrQueryTree(Iterable<? extends Entity> it) {
    return it instanceof EntityIterable;
  }

  private static List<Entity> list(Iterable<? extends Entity> it) {
    List<Entity> result = new ArrayList<Entity>();
    if (it != null) {
      for (Entity e : it) {
        result.add(e);
      }
    }
    return result;
  }

  private static EntityIterable lazy(ListEntityIterable.Source source) {
    return new ListEntityIterable(null, source);
  }

  public static int getSize(Iterable<? extends Entity> it) {
    if (it == null) {
      return 0;
    }
    if (it instanceof EntityIterable) {
      return (int) ((EntityIterable) it).size();
    }
    int result = 0;
    for (Iterator<? extends Entity> i = it.iterator(); i.hasNext(); i.next()) {
      result++;
    }
    return result;
  }

  public static int count(Iterable<? extends Entity> it) {
    return getSize(it);
  }

  public static boolean isEmpty(Iterable<? extends Entity> it) {
    return it == null || !it.iterator().hasNext();
  }

  public static <T extends Entity> T getFirst(Iterable<T> it) {
    if (it == null) {
      return null;
    }
    Iterator<T> i = it.iterator();
    return i.hasNext() ? i.next() : null;
  }

  public static <T extends Entity> T getLast(Iterable<T> it) {
    T result = null;
    if (it != null) {
      for (T e : it) {
        result = e;
      }
    }
    return result;
  }

  public static <T extends Entity> boolean contains(Iterable<T> it, Entity entity) {
    if (it == null || entity == null) {
      return false;
    }
    for (T e : it) {
      if (entity.equals(e)) {
        return true;
      }
    }
    return false;
  }

  public static EntityIterable take(final Iterable<? extends Entity> it, final int number) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> all = list(it);
        return all.subList(0, Math.max(0, Math.min(number, all.size())));
      }
    });
  }

  public static EntityIterable skip(final Iterable<? extends Entity> it, final int number) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> all = list(it);
        return all.subList(Math.max(0, Math.min(number, all.size())), all.size());
      }
    });
  }

  /** The entities of the first that are not in the second. */
  public static EntityIterable exclude(final Iterable<? extends Entity> left, final Iterable<? extends Entity> right) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = list(left);
        result.removeAll(new LinkedHashSet<Entity>(list(right)));
        return result;
      }
    });
  }

  /** The distinct entities that are in both. */
  public static EntityIterable intersect(final Iterable<? extends Entity> left, final Iterable<? extends Entity> right) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<Entity> result = new LinkedHashSet<Entity>(list(left));
        result.retainAll(new LinkedHashSet<Entity>(list(right)));
        return new ArrayList<Entity>(result);
      }
    });
  }

  /** The distinct entities that are in either. */
  public static EntityIterable union(final Iterable<? extends Entity> left, final Iterable<? extends Entity> right) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<Entity> result = new LinkedHashSet<Entity>(list(left));
        result.addAll(list(right));
        return new ArrayList<Entity>(result);
      }
    });
  }

  /** All entities of the first, then all of the second. */
  public static EntityIterable concat(final Iterable<? extends Entity> left, final Iterable<? extends Entity> right) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = list(left);
        result.addAll(list(right));
        return result;
      }
    });
  }

  public static EntityIterable distinct(final Iterable<? extends Entity> it) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        return new ArrayList<Entity>(new LinkedHashSet<Entity>(list(it)));
      }
    });
  }

  /** The distinct targets of the to-one link of the entities. */
  public static EntityIterable selectDistinct(final Iterable<? extends Entity> it, final String linkName) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<Entity> result = new LinkedHashSet<Entity>();
        for (Entity e : list(it)) {
          Entity t = e.getLink(linkName);
          if (t != null) {
            result.add(t);
          }
        }
        return new ArrayList<Entity>(result);
      }
    });
  }

  /** The distinct targets of the to-many link of the entities. */
  public static EntityIterable selectManyDistinct(final Iterable<? extends Entity> it, final String linkName) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<Entity> result = new LinkedHashSet<Entity>();
        for (Entity e : list(it)) {
          for (Entity t : e.getLinks(linkName)) {
            result.add(t);
          }
        }
        return new ArrayList<Entity>(result);
      }
    });
  }

  public static EntityIterable singleton(final Entity entity) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = new ArrayList<Entity>();
        if (entity != null) {
          result.add(entity);
        }
        return result;
      }
    });
  }

  public static EntityIterable reverse(final Iterable<? extends Entity> it) {
    return lazy(new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = list(it);
        Collections.reverse(result);
        return result;
      }
    });
  }
}
