package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "IssueLink" entities: a link of a type from a source issue to a target
 * issue. Both issues list the link in their "issueLinks2". A detached link leaves both lists and
 * stays only as history.
 */
public class IssueLinkImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLink";

  public IssueLinkImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity linkType, Entity source, Entity target, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "linkType", linkType);
    DirectedAssociationSemantics.setToOne(entity, "source", source);
    DirectedAssociationSemantics.setToOne(entity, "target", target);
    PrimitiveAssociationSemantics.set(entity, "historical", false, Boolean.class);
    DirectedAssociationSemantics.createToMany(source, "issueLinks2", entity);
    DirectedAssociationSemantics.createToMany(target, "issueLinks2", entity);
    return entity;
  }

  /**
   * The issue at the other end from the given one.
   */
  public Entity getOpposite(Entity issue, Entity entity) {
    Entity source = AssociationSemantics.getToOne(entity, "source");
    return EntityOperations.equals(source, issue) ? AssociationSemantics.getToOne(entity, "target") : source;
  }

  /**
   * How the link reads from the given issue: the type's outward name from the source, its inward
   * name from the target.
   */
  public String getRole(Entity issue, Entity entity) {
    Entity linkType = AssociationSemantics.getToOne(entity, "linkType");
    IssueLinkTypeImpl type = (IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType");
    return type.getLinkName(EntityOperations.equals(AssociationSemantics.getToOne(entity, "source"), issue), linkType);
  }

  /**
   * Takes the link out of both issues and keeps it as history.
   */
  public void detach(Entity entity) {
    Entity source = AssociationSemantics.getToOne(entity, "source");
    Entity target = AssociationSemantics.getToOne(entity, "target");
    if (!EntityOperations.equals(source, null)) {
      DirectedAssociationSemantics.removeToMany(source, "issueLinks2", entity);
    }
    if (!EntityOperations.equals(target, null)) {
      DirectedAssociationSemantics.removeToMany(target, "issueLinks2", entity);
    }
    PrimitiveAssociationSemantics.set(entity, "historical", true, Boolean.class);
  }

  public static Entity constructor(Entity linkType, Entity source, Entity target) {
    return ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(linkType, source, target, __ENTITY_TYPE__);
  }
}
