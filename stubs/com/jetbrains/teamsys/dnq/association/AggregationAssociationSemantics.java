// Stand-in for the entity store's association API: written from this project's callers.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.ModelLearner;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;

/**
 * Parent-child links. Besides the named links, the child keeps its parent under the link
 * PARENT and the parent its children under CHILDREN, so getParent works and removing a parent
 * removes its children.
 */
public class AggregationAssociationSemantics {
  public static final String PARENT = "@parent";
  public static final String CHILDREN = "@children";

  private AggregationAssociationSemantics() {
  }

  private static void adopt(Entity parent, Entity child) {
    Entity old = child.getLink(PARENT);
    if (old != null && !old.equals(parent)) {
      old.deleteLink(CHILDREN, child);
    }
    if (parent == null) {
      child.deleteLinks(PARENT);
    } else {
      child.setLink(PARENT, parent);
      parent.addLink(CHILDREN, child);
    }
  }

  private static void release(Entity parent, Entity child) {
    if (parent != null && child != null) {
      parent.deleteLink(CHILDREN, child);
      if (parent.equals(child.getLink(PARENT))) {
        child.deleteLinks(PARENT);
      }
    }
  }

  public static void setManyToOne(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    if (child == null) {
      return;
    }
    Entity oldParent = child.getLink(childToParentLinkName);
    UndirectedAssociationSemantics.setManyToOne(parent, parentToChildLinkName, childToParentLinkName, child);
    if (oldParent != null && !oldParent.equals(parent)) {
      release(oldParent, child);
    }
    if (parent != null) {
      adopt(parent, child);
      ModelLearner.link(parent, parentToChildLinkName, child, AssociationEndCardinality._0_n, AssociationType.Aggregation, childToParentLinkName, true);
      ModelLearner.link(child, childToParentLinkName, parent, AssociationEndCardinality._0_1, AssociationType.Aggregation, parentToChildLinkName, false);
    }
  }

  public static void createOneToMany(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    if (parent != null) {
      setManyToOne(parent, parentToChildLinkName, childToParentLinkName, child);
    }
  }

  public static void removeOneToMany(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    UndirectedAssociationSemantics.removeOneToMany(parent, parentToChildLinkName, childToParentLinkName, child);
    release(parent, child);
  }

  public static void clearOneToMany(Entity parent, String parentToChildLinkName, String childToParentLinkName) {
    if (parent == null) {
      return;
    }
    for (Entity child : AssociationSemantics.targets(parent, parentToChildLinkName)) {
      removeOneToMany(parent, parentToChildLinkName, childToParentLinkName, child);
    }
  }

  /**
   * Lets go all children of the parent's link; their link back is cleared when the model metadata
   * names it.
   */
  public static void clearOneToMany(Entity parent, String parentToChildLinkName) {
    if (parent == null) {
      return;
    }
    String back = null;
    jetbrains.exodus.database.impl.TransientEntityStoreImpl store = jetbrains.exodus.database.impl.TransientEntityStoreImpl.getInstance();
    jetbrains.exodus.database.ModelMetaData md = store == null ? null : store.getModelMetaData();
    jetbrains.exodus.database.EntityMetaData emd = md == null ? null : md.getEntityMetaData(parent.getType());
    jetbrains.exodus.database.AssociationEndMetaData end = emd == null ? null : emd.getAssociationEndMetaData(parentToChildLinkName);
    if (end != null) {
      back = end.getOppositeEndName();
    }
    for (Entity child : AssociationSemantics.targets(parent, parentToChildLinkName)) {
      parent.deleteLink(parentToChildLinkName, child);
      if (back != null && parent.equals(child.getLink(back))) {
        child.deleteLinks(back);
      }
      release(parent, child);
    }
  }

  public static void setOneToOne(Entity parent, String parentToChildLinkName, String childToParentLinkName, Entity child) {
    if (parent == null) {
      return;
    }
    Entity oldChild = parent.getLink(parentToChildLinkName);
    UndirectedAssociationSemantics.setOneToOne(parent, parentToChildLinkName, childToParentLinkName, child);
    if (oldChild != null && !oldChild.equals(child)) {
      release(parent, oldChild);
    }
    if (child != null) {
      adopt(parent, child);
      ModelLearner.link(parent, parentToChildLinkName, child, AssociationEndCardinality._0_1, AssociationType.Aggregation, childToParentLinkName, true);
      ModelLearner.link(child, childToParentLinkName, parent, AssociationEndCardinality._0_1, AssociationType.Aggregation, parentToChildLinkName, false);
    }
  }

  public static Entity getParent(Entity child) {
    return child == null ? null : child.getLink(PARENT);
  }
}
