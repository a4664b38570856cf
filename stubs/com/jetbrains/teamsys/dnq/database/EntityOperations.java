// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** Entity-level operations: comparing, state, removing, history. */
public class EntityOperations {
  private EntityOperations() {
  }

  /**
   * Same object, or same entity; a history version is its live entity here (a version's links lead
   * to live entities, e.g. a link's source is the issue of which the caller holds a version), while
   * two versions are equal only when they are the same version.
   */
  public static <T> boolean equals(T e1, Object e2) {
    if (e1 == e2) {
      return true;
    }
    if ((e1 instanceof jetbrains.exodus.database.impl.ReadonlyEntity) != (e2 instanceof jetbrains.exodus.database.impl.ReadonlyEntity) && e1 instanceof Entity && e2 instanceof Entity) {
      return ((Entity) e1).getId().equals(((Entity) e2).getId());
    }
    return e1 != null && e2 != null && e1.equals(e2);
  }

  public static boolean isRemoved(Entity e) {
    return e == null || e instanceof TransientEntity && ((TransientEntity) e).isRemoved();
  }

  public static boolean isNew(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).isNew();
  }

  public static boolean hasChanges(TransientEntity e) {
    return e != null && e.hasChanges();
  }

  public static boolean hasChanges(TransientEntity e, String property) {
    return e != null && e.hasChanges(property);
  }

  /** Whether any of the properties or links changed in the current session. */
  public static boolean hasChanges(TransientEntity e, String[] properties) {
    if (e == null) {
      return false;
    }
    for (String p : properties) {
      if (e.hasChanges(p)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasChangesExcepting(TransientEntity e, String[] properties) {
    return e != null && e.hasChangesExcepting(properties);
  }

  /**
   * Removes the entity: its persistent class's destructor runs first, then its aggregated
   * children are removed the same way.
   */
  public static void remove(Entity e) {
    if (e == null || isRemoved(e)) {
      return;
    }
    BasePersistentClassImpl pc = DnqUtils.getPersistentClass(e.getType());
    if (pc != null) {
      pc.destructor(e);
    }
    List<Entity> children = new ArrayList<Entity>();
    for (Entity child : e.getLinks(AggregationAssociationSemantics.CHILDREN)) {
      children.add(child);
    }
    for (Entity child : children) {
      remove(child);
    }
    Entity parent = e.getLink(AggregationAssociationSemantics.PARENT);
    if (parent != null && !isRemoved(parent)) {
      parent.deleteLink(AggregationAssociationSemantics.CHILDREN, e);
    }
    clearOppositeEnds(e);
    e.delete();
  }

  /** Takes the entity out of the other side of its undirected and aggregation links. */
  private static void clearOppositeEnds(Entity e) {
    TransientEntityStoreImpl store = TransientEntityStoreImpl.getInstance();
    ModelMetaData md = store == null ? null : store.getModelMetaData();
    EntityMetaData emd = md == null ? null : md.getEntityMetaData(e.getType());
    if (emd == null) {
      return;
    }
    for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
      if (end.getAssociationType() != AssociationType.Directed && end.getOppositeEndName() != null) {
        List<Entity> targets = new ArrayList<Entity>();
        for (Entity target : AssociationSemantics.getToMany(e, end.getName())) {
          targets.add(target);
        }
        // the other side's end may say that its owner goes with e (cascade)
        for (Entity target : targets) {
          if (ModelMetaDataImpl.onTargetDelete(md, target.getType(), end.getOppositeEndName(), true)) {
            remove(target);
          } else if (!isRemoved(target)) {
            target.deleteLink(end.getOppositeEndName(), e);
          }
        }
      }
    }
  }

  public static int getVersion(Entity e) {
    return e == null ? -1 : e.getVersion();
  }

  /** Earlier versions of the entity that commits left, newest first. */
  public static List<Entity> getHistory(Entity e) {
    return e == null ? new ArrayList<Entity>() : e.getHistory();
  }

  public static Entity getPreviousVersion(Entity e) {
    return e == null ? null : e.getPreviousVersion();
  }

  public static Entity getNextVersion(Entity e) {
    return e == null ? null : e.getNextVersion();
  }
}
