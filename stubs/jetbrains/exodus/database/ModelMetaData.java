// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** The entity types of the model with their super types, links and unique keys. */
public interface ModelMetaData {
  EntityMetaData getEntityMetaData(String typeName);

  Iterable<EntityMetaData> getEntitiesMetaData();

  void addEntityMetaData(EntityMetaData entityMetaData);

  void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type,
                      String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete,
                      String targetName, AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete);

  void removeAssociation(String entityName, String associationName);
}
