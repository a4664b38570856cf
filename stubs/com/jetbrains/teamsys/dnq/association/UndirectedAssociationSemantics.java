// Stand-in for the entity store's association API: written from this project's callers.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.ModelLearner;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;

/** Links with both ends kept, each entity naming the other by its own link name. */
public class UndirectedAssociationSemantics {
  private UndirectedAssociationSemantics() {
  }

  /** one.oneToManyLinkName gets many, many.manyToOneLinkName becomes one (leaving its former one). */
  public static void setManyToOne(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    if (many == null) {
      return;
    }
    Entity oldOne = many.getLink(manyToOneLinkName);
    if (oldOne != null && !oldOne.equals(one)) {
      oldOne.deleteLink(oneToManyLinkName, many);
    }
    if (one == null) {
      many.deleteLinks(manyToOneLinkName);
    } else {
      many.setLink(manyToOneLinkName, one);
      one.addLink(oneToManyLinkName, many);
      ModelLearner.link(one, oneToManyLinkName, many, AssociationEndCardinality._0_n, AssociationType.Undirected, manyToOneLinkName, false);
      ModelLearner.link(many, manyToOneLinkName, one, AssociationEndCardinality._0_1, AssociationType.Undirected, oneToManyLinkName, false);
    }
  }

  public static void createOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    if (one != null) {
      setManyToOne(one, oneToManyLinkName, manyToOneLinkName, many);
    }
  }

  public static void removeOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName, Entity many) {
    if (one == null || many == null) {
      return;
    }
    one.deleteLink(oneToManyLinkName, many);
    if (one.equals(many.getLink(manyToOneLinkName))) {
      many.deleteLinks(manyToOneLinkName);
    }
  }

  public static void clearOneToMany(Entity one, String oneToManyLinkName, String manyToOneLinkName) {
    if (one == null) {
      return;
    }
    for (Entity many : AssociationSemantics.targets(one, oneToManyLinkName)) {
      removeOneToMany(one, oneToManyLinkName, manyToOneLinkName, many);
    }
  }

  public static void createManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    if (e1 == null || e2 == null) {
      return;
    }
    e1.addLink(e1Toe2LinkName, e2);
    e2.addLink(e2Toe1LinkName, e1);
    ModelLearner.link(e1, e1Toe2LinkName, e2, AssociationEndCardinality._0_n, AssociationType.Undirected, e2Toe1LinkName, false);
    ModelLearner.link(e2, e2Toe1LinkName, e1, AssociationEndCardinality._0_n, AssociationType.Undirected, e1Toe2LinkName, false);
  }

  public static void removeManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    if (e1 == null || e2 == null) {
      return;
    }
    e1.deleteLink(e1Toe2LinkName, e2);
    e2.deleteLink(e2Toe1LinkName, e1);
  }

  public static void clearManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName) {
    if (e1 == null) {
      return;
    }
    for (Entity e2 : AssociationSemantics.targets(e1, e1Toe2LinkName)) {
      removeManyToMany(e1, e1Toe2LinkName, e2Toe1LinkName, e2);
    }
  }

  /** e1.e1Toe2LinkName becomes e2 and e2.e2Toe1LinkName becomes e1; their former partners are let go. */
  public static void setOneToOne(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    if (e1 == null) {
      return;
    }
    Entity oldE2 = e1.getLink(e1Toe2LinkName);
    if (oldE2 != null && !oldE2.equals(e2)) {
      oldE2.deleteLinks(e2Toe1LinkName);
    }
    if (e2 == null) {
      e1.deleteLinks(e1Toe2LinkName);
      return;
    }
    Entity oldE1 = e2.getLink(e2Toe1LinkName);
    if (oldE1 != null && !oldE1.equals(e1)) {
      oldE1.deleteLinks(e1Toe2LinkName);
    }
    e1.setLink(e1Toe2LinkName, e2);
    e2.setLink(e2Toe1LinkName, e1);
    ModelLearner.link(e1, e1Toe2LinkName, e2, AssociationEndCardinality._0_1, AssociationType.Undirected, e2Toe1LinkName, false);
    ModelLearner.link(e2, e2Toe1LinkName, e1, AssociationEndCardinality._0_1, AssociationType.Undirected, e1Toe2LinkName, false);
  }
}
