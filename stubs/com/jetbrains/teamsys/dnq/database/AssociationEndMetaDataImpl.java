// Stand-in for the entity store's model metadata: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationEndType;
import jetbrains.exodus.database.AssociationMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.EntityMetaData;

/** One end of an association, seen from the entity type that has it. */
public class AssociationEndMetaDataImpl implements AssociationEndMetaData {
  private final String name;
  private final EntityMetaData opposite;
  private final AssociationEndCardinality cardinality;
  private final AssociationType associationType;
  private final String oppositeEndName;
  private final boolean cascadeDelete;
  private final boolean clearOnDelete;
  private final boolean targetCascadeDelete;
  private final boolean targetClearOnDelete;
  private final boolean parentSide;

  public AssociationEndMetaDataImpl(String name, EntityMetaData opposite, AssociationEndCardinality cardinality, AssociationType associationType, String oppositeEndName,
                                    boolean cascadeDelete, boolean clearOnDelete, boolean targetCascadeDelete, boolean targetClearOnDelete) {
    this(name, opposite, cardinality, associationType, oppositeEndName, cascadeDelete, clearOnDelete, targetCascadeDelete, targetClearOnDelete, true);
  }

  /** parentSide tells, for an aggregation, whether this end is the parent's link to its children. */
  public AssociationEndMetaDataImpl(String name, EntityMetaData opposite, AssociationEndCardinality cardinality, AssociationType associationType, String oppositeEndName,
                                    boolean cascadeDelete, boolean clearOnDelete, boolean targetCascadeDelete, boolean targetClearOnDelete, boolean parentSide) {
    this.parentSide = parentSide;
    this.name = name;
    this.opposite = opposite;
    this.cardinality = cardinality;
    this.associationType = associationType;
    this.oppositeEndName = oppositeEndName;
    this.cascadeDelete = cascadeDelete;
    this.clearOnDelete = clearOnDelete;
    this.targetCascadeDelete = targetCascadeDelete;
    this.targetClearOnDelete = targetClearOnDelete;
  }

  public String getName() {
    return name;
  }

  public EntityMetaData getOppositeEntityMetaData() {
    return opposite;
  }

  public AssociationEndCardinality getCardinality() {
    return cardinality;
  }

  /** Directed or undirected end; of an aggregation, the end on the parent's side is ParentEnd. */
  public AssociationEndType getAssociationEndType() {
    switch (associationType) {
      case Directed:
        return AssociationEndType.DirectedAssociationEnd;
      case Undirected:
        return AssociationEndType.UndirectedAssociationEnd;
      default:
        return parentSide ? AssociationEndType.ParentEnd : AssociationEndType.ChildEnd;
    }
  }

  public AssociationType getAssociationType() {
    return associationType;
  }

  public String getOppositeEndName() {
    return oppositeEndName;
  }

  public boolean getCascadeDelete() {
    return cascadeDelete;
  }

  public boolean getClearOnDelete() {
    return clearOnDelete;
  }

  public boolean getTargetCascadeDelete() {
    return targetCascadeDelete;
  }

  public boolean getTargetClearOnDelete() {
    return targetClearOnDelete;
  }

  /** The association this end belongs to; its ends are found through each end's opposite type and name. */
  public AssociationMetaData getAssociationMetaData() {
    return ASSOCIATION;
  }

  private static final AssociationMetaData ASSOCIATION = new AssociationMetaData() {
    public AssociationEndMetaData getOppositeEnd(AssociationEndMetaData end) {
      if (end.getAssociationType() == AssociationType.Directed || end.getOppositeEndName() == null || end.getOppositeEntityMetaData() == null) {
        return null;
      }
      return end.getOppositeEntityMetaData().getAssociationEndMetaData(end.getOppositeEndName());
    }
  };
}
