// Stand-in for the entity store's model metadata: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;

/** Entity types by name, each with its super type, association ends, properties and unique keys. */
public class ModelMetaDataImpl implements ModelMetaData {
  private final Map<String, EntityMetaData> entities = new LinkedHashMap<String, EntityMetaData>();

  public ModelMetaDataImpl() {
  }

  /** The entity types the schema names; they replace any types known before. */
  public synchronized void setEntityMetaDatas(Collection<EntityMetaData> entityMetaDatas) {
    entities.clear();
    for (EntityMetaData emd : entityMetaDatas) {
      addEntityMetaData(emd);
    }
  }

  public synchronized EntityMetaData getEntityMetaData(String typeName) {
    return entities.get(typeName);
  }

  public synchronized Iterable<EntityMetaData> getEntitiesMetaData() {
    return new ArrayList<EntityMetaData>(entities.values());
  }

  public synchronized void addEntityMetaData(EntityMetaData entityMetaData) {
    entities.put(entityMetaData.getType(), entityMetaData);
    if (entityMetaData instanceof EntityMetaDataImpl) {
      ((EntityMetaDataImpl) entityMetaData).setModelMetaData(this);
    }
  }

  /** The schema's unique keys: entity type -> its unique property names, comma separated. */
  public synchronized void setUniqueProperties(java.util.Properties uniqueProperties) {
    for (String type : uniqueProperties.stringPropertyNames()) {
      getOrCreate(type).setUniqueProperties(names(uniqueProperties.getProperty(type)));
    }
  }

  /** The schema's required properties: entity type -> the property names, comma separated. */
  public synchronized void setRequiredProperties(java.util.Properties requiredProperties) {
    for (String type : requiredProperties.stringPropertyNames()) {
      getOrCreate(type).setRequiredProperties(names(requiredProperties.getProperty(type)));
    }
  }

  /** Directed links removed with their target, owner and all (cascade): entity type -> link names. */
  public synchronized void setTargetCascadeDelete(java.util.Properties links) {
    for (String type : links.stringPropertyNames()) {
      getOrCreate(type).getTargetCascadeDelete().addAll(names(links.getProperty(type)));
    }
  }

  /** Directed links cleared when their target is removed: entity type -> link names. */
  public synchronized void setTargetClearOnDelete(java.util.Properties links) {
    for (String type : links.stringPropertyNames()) {
      getOrCreate(type).getTargetClearOnDelete().addAll(names(links.getProperty(type)));
    }
  }

  /**
   * Whether the type's link goes with its target when that is removed (cascade) or, with cascade
   * false, lets go of it (clear): as its end says, or as declared for the type or a super type.
   */
  public static boolean onTargetDelete(ModelMetaData md, String type, String link, boolean cascade) {
    for (String t = type; t != null && md != null; t = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getSuperType(t)) {
      EntityMetaData emd = md.getEntityMetaData(t);
      AssociationEndMetaData end = emd == null ? null : emd.getAssociationEndMetaData(link);
      if (end != null && (cascade ? end.getTargetCascadeDelete() : end.getTargetClearOnDelete())
          || emd instanceof EntityMetaDataImpl && (cascade ? ((EntityMetaDataImpl) emd).getTargetCascadeDelete() : ((EntityMetaDataImpl) emd).getTargetClearOnDelete()).contains(link)) {
        return true;
      }
    }
    return false;
  }

  private static java.util.Set<String> names(String list) {
    java.util.Set<String> names = new java.util.LinkedHashSet<String>();
    for (String name : list.split(",")) {
      if (name.trim().length() > 0) {
        names.add(name.trim());
      }
    }
    return names;
  }

  /** The entity type's metadata, made empty if the type is not known yet. */
  public synchronized EntityMetaDataImpl getOrCreate(String typeName) {
    EntityMetaData result = entities.get(typeName);
    if (result == null) {
      EntityMetaDataImpl created = new EntityMetaDataImpl();
      created.setType(typeName);
      addEntityMetaData(created);
      return created;
    }
    return (EntityMetaDataImpl) result;
  }

  public synchronized void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type,
                                          String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete,
                                          String targetName, AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete) {
    EntityMetaDataImpl source = getOrCreate(sourceEntityName);
    EntityMetaDataImpl target = getOrCreate(targetEntityName);
    source.addAssociationEnd(new AssociationEndMetaDataImpl(sourceName, target, sourceCardinality, type, targetName, sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete));
    if (type != AssociationType.Directed && targetName != null) {
      target.addAssociationEnd(new AssociationEndMetaDataImpl(targetName, source, targetCardinality, type, sourceName, targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete, false));
    }
  }

  public synchronized void removeAssociation(String entityName, String associationName) {
    EntityMetaData emd = entities.get(entityName);
    if (emd instanceof EntityMetaDataImpl) {
      AssociationEndMetaData end = emd.getAssociationEndMetaData(associationName);
      ((EntityMetaDataImpl) emd).removeAssociationEnd(associationName);
      if (end != null && end.getAssociationType() != AssociationType.Directed && end.getOppositeEndName() != null && end.getOppositeEntityMetaData() instanceof EntityMetaDataImpl) {
        ((EntityMetaDataImpl) end.getOppositeEntityMetaData()).removeAssociationEnd(end.getOppositeEndName());
      }
    }
  }

  /** Whether the source type has an association end of that name leading to the target type. */
  public synchronized boolean hasAssociation(String sourceEntityName, String targetEntityName, String associationName) {
    EntityMetaData emd = entities.get(sourceEntityName);
    AssociationEndMetaData end = emd == null ? null : emd.getAssociationEndMetaData(associationName);
    return end != null && end.getOppositeEntityMetaData() != null && targetEntityName.equals(end.getOppositeEntityMetaData().getType());
  }
}
