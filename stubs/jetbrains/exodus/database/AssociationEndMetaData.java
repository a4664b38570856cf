// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public interface AssociationEndMetaData {
  String getName();

  EntityMetaData getOppositeEntityMetaData();

  AssociationEndCardinality getCardinality();

  AssociationType getAssociationType();

  AssociationEndType getAssociationEndType();

  String getOppositeEndName();

  boolean getCascadeDelete();

  boolean getClearOnDelete();

  boolean getTargetCascadeDelete();

  boolean getTargetClearOnDelete();

  AssociationMetaData getAssociationMetaData();
}
