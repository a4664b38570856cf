// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** A sequence of entities, as queries and links give them. */
public interface EntityIterable extends Iterable<Entity> {
  EntityIterator iterator();

  long size();

  long count();

  long getRoughCount();

  boolean isEmpty();

  boolean contains(Entity entity);

  int indexOf(Entity entity);

  Entity getFirst();

  Entity getLast();

  EntityIterable skip(int number);

  EntityIterable take(int number);

  EntityIterableHandle getHandle();
}
