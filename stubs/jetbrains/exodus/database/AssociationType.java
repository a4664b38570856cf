// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public enum AssociationType {
  Directed, Undirected, Aggregation
}
