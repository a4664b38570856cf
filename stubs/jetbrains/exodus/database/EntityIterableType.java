// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public enum EntityIterableType {
  EMPTY, ALL_ENTITIES, ENTITIES_BY_LINK, FILTERED, SEARCH_RESULTS
}
