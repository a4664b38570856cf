// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** An association as a whole: the ends it joins. */
public interface AssociationMetaData {
  /** The other end of the association, or null when the end has none (a directed link). */
  AssociationEndMetaData getOppositeEnd(AssociationEndMetaData end);
}
