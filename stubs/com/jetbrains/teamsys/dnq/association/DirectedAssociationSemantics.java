// Stand-in for the entity store's association API: written from this project's callers.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.ModelLearner;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;

/** Links with one end only. */
public class DirectedAssociationSemantics {
  private DirectedAssociationSemantics() {
  }

  public static void setToOne(Entity source, String linkName, Entity target) {
    if (source == null) {
      return;
    }
    if (target == null) {
      source.deleteLinks(linkName);
    } else {
      source.setLink(linkName, target);
      ModelLearner.link(source, linkName, target, AssociationEndCardinality._0_1, AssociationType.Directed, null, false);
    }
  }

  public static void createToMany(Entity source, String linkName, Entity target) {
    if (source != null && target != null) {
      source.addLink(linkName, target);
      ModelLearner.link(source, linkName, target, AssociationEndCardinality._0_n, AssociationType.Directed, null, false);
    }
  }

  public static void removeToMany(Entity source, String linkName, Entity target) {
    if (source != null && target != null) {
      source.deleteLink(linkName, target);
    }
  }

  public static void clearToMany(Entity source, String linkName) {
    if (source != null) {
      source.deleteLinks(linkName);
    }
  }
}
