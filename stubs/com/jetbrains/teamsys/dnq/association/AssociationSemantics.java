// Stand-in for the entity store's association API: written from this project's callers.
package com.jetbrains.teamsys.dnq.association;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.impl.TransientEntityImpl;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;

/** Reading links. A null entity has no links. */
public class AssociationSemantics {
  private AssociationSemantics() {
  }

  public static Entity getToOne(Entity e, String linkName) {
    return e == null ? null : e.getLink(linkName);
  }

  public static EntityIterable getToMany(Entity e, String linkName) {
    return e == null ? EntityIterableBase.EMPTY : e.getLinks(linkName);
  }

  public static EntityIterable getToManyPersistentIterable(Entity e, String linkName) {
    return e == null ? EntityIterableBase.EMPTY : e.getLinks(linkName);
  }

  public static long getToManySize(Entity e, String linkName) {
    if (e == null) {
      return 0;
    }
    if (e instanceof TransientEntity) {
      return ((TransientEntity) e).getLinksSize(linkName);
    }
    return e.getLinks(linkName).size();
  }

  /** Targets the current session added to the link. */
  public static Iterable<Entity> getAddedLinks(TransientEntity e, String linkName) {
    return e == null ? new ArrayList<Entity>() : e.getAddedLinks(linkName);
  }

  /** Targets the current session removed from the link. */
  public static Iterable<Entity> getRemovedLinks(TransientEntity e, String linkName) {
    return e == null ? new ArrayList<Entity>() : e.getRemovedLinks(linkName);
  }

  /** The to-one link's target before the current session changed it. */
  public static Entity getOldValue(TransientEntity e, String linkName) {
    if (e == null) {
      return null;
    }
    if (e.getPersistentEntity() instanceof TransientEntityImpl) {
      return ((TransientEntityImpl) e.getPersistentEntity()).getOldLink(linkName);
    }
    return e.getLink(linkName);
  }

  static List<Entity> targets(Entity e, String linkName) {
    List<Entity> result = new ArrayList<Entity>();
    if (e != null) {
      for (Entity t : e.getLinks(linkName)) {
        result.add(t);
      }
    }
    return result;
  }
}
