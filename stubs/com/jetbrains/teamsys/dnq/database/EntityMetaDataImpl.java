// Stand-in for the entity store's model metadata: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.PropertyMetaData;

/** One entity type of the model. Association ends and properties of super types are found too. */
public class EntityMetaDataImpl implements EntityMetaData {
  private String type;
  private String superType;
  private ModelMetaDataImpl modelMetaData;
  private final Map<String, AssociationEndMetaData> associationEnds = new LinkedHashMap<String, AssociationEndMetaData>();
  private final Map<String, PropertyMetaData> properties = new LinkedHashMap<String, PropertyMetaData>();
  private final Set<String> uniqueProperties = new LinkedHashSet<String>();
  private final Set<String> requiredProperties = new LinkedHashSet<String>();
  private final Set<String> targetCascadeDelete = new LinkedHashSet<String>();
  private final Set<String> targetClearOnDelete = new LinkedHashSet<String>();

  public EntityMetaDataImpl() {
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void setSuperType(String superType) {
    this.superType = superType;
  }

  public String getSuperType() {
    return superType;
  }

  void setModelMetaData(ModelMetaDataImpl modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  private EntityMetaData getSuper() {
    return superType == null || modelMetaData == null ? null : modelMetaData.getEntityMetaData(superType);
  }

  /** Types that have this one as their super type, directly or not. */
  public synchronized Iterable<String> getAllSubTypes() {
    List<String> result = new ArrayList<String>();
    if (modelMetaData != null) {
      for (EntityMetaData emd : modelMetaData.getEntitiesMetaData()) {
        for (EntityMetaData s = emd; s != null && s.getSuperType() != null; s = modelMetaData.getEntityMetaData(s.getSuperType())) {
          if (type.equals(s.getSuperType())) {
            result.add(emd.getType());
            break;
          }
        }
      }
    }
    return result;
  }

  public synchronized void addAssociationEnd(AssociationEndMetaData end) {
    associationEnds.put(end.getName(), end);
  }

  public synchronized void removeAssociationEnd(String name) {
    associationEnds.remove(name);
  }

  public synchronized AssociationEndMetaData getAssociationEndMetaData(String name) {
    AssociationEndMetaData result = associationEnds.get(name);
    if (result == null && getSuper() != null) {
      result = getSuper().getAssociationEndMetaData(name);
    }
    return result;
  }

  public synchronized Iterable<AssociationEndMetaData> getAssociationEndsMetaData() {
    List<AssociationEndMetaData> result = new ArrayList<AssociationEndMetaData>(associationEnds.values());
    if (getSuper() != null) {
      for (AssociationEndMetaData e : getSuper().getAssociationEndsMetaData()) {
        result.add(e);
      }
    }
    return result;
  }

  public synchronized void addPropertyMetaData(PropertyMetaData property) {
    properties.put(property.getName(), property);
  }

  /** Names of the properties of this type itself. */
  public synchronized List<String> getPropertyNames() {
    return new ArrayList<String>(properties.keySet());
  }

  public synchronized PropertyMetaData getPropertyMetaData(String name) {
    PropertyMetaData result = properties.get(name);
    if (result == null && getSuper() != null) {
      result = getSuper().getPropertyMetaData(name);
    }
    return result;
  }

  public synchronized void setUniqueProperties(Set<String> uniqueProperties) {
    this.uniqueProperties.clear();
    this.uniqueProperties.addAll(uniqueProperties);
  }

  public synchronized Set<String> getUniqueProperties() {
    return uniqueProperties;
  }

  public synchronized void setRequiredProperties(Set<String> requiredProperties) {
    this.requiredProperties.clear();
    this.requiredProperties.addAll(requiredProperties);
  }

  /** The properties that must hold a value that is not empty, whatever the persistent class says. */
  public synchronized Set<String> getRequiredProperties() {
    return requiredProperties;
  }

  /** Links of this type (and its sub types) whose owner is removed with their target (cascade). */
  public synchronized Set<String> getTargetCascadeDelete() {
    return targetCascadeDelete;
  }

  /** Links of this type that let go of their target when it is removed. */
  public synchronized Set<String> getTargetClearOnDelete() {
    return targetClearOnDelete;
  }

  @Override
  public String toString() {
    return type;
  }
}
