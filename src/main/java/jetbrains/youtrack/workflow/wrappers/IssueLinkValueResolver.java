/*
 * Reads and writes a workflow property whose value is the set of issues linked to an issue by one
 * link type, in one direction. set unwraps the incoming value, turning an EnumReference into an
 * issue through the supplied resolver. It then asks getLinks for the current linked issues,
 * detaches links to issues that are no longer wanted, and creates links to new ones. getLinks keys
 * each matching link by the issue at its other end. For undirected types either end counts; for
 * directed types the outward flag decides whether this issue must be the source or the target.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkValueResolver extends ValueResolverImpl implements PropertyValueResolver {

  private String propertyName;
  private boolean outward;
  private Entity issueLinkType;
  private EnumReferenceResolver enumReferenceResolver;

  public IssueLinkValueResolver(String propertyName, Entity issueLinkType, boolean outward, EnumReferenceResolver enumReferenceResolver) {
    this.propertyName = propertyName;
    this.outward = outward;
    this.issueLinkType = issueLinkType;
    this.enumReferenceResolver = enumReferenceResolver;
  }

  @Override
  public Class getType() {
    // The value is a collection of issues, so the reported type is Iterable rather than the entity
    // class.
    return Iterable.class;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  public boolean isOutward() {
    return outward;
  }

  public Entity getIssueLinkType() {
    return issueLinkType;
  }

  @Override
  public String getTypeName() {
    return "Issue";
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  /**
   * An EnumReference that the resolver cannot map raises IllegalArgumentException instead of
   * passing on null; any other unwrapped value is returned unchanged.
   */
  @Override
  public Object unwrap(Object wrapper) {
    Object res = super.unwrap(wrapper);
    if (res instanceof EnumReference) {
      res = enumReferenceResolver.resolve((EnumReference) res);
      if (res == null) {
        throw new IllegalArgumentException("Can't find " + getTypeName() + " [" + wrapper + "]");
      }
    }
    return res;
  }

  @Override
  public void set(final Entity entity, Object value) {
    value = unwrap(value);
    final Entity issue = DnqUtils.<Entity>cast(entity, "Issue");
    // Copying into a HashSet drops duplicates, so an issue named twice is linked once. The cast
    // assumes the unwrapped value is an Iterable of entities; anything else fails with
    // ClassCastException.
    final Iterable<Entity> newValues = SetSequence.fromSetWithValues(new HashSet<Entity>(), (Iterable<Entity>) value);
    final Map<Entity, Entity> oldValues = getLinks(issue);
    // Both differences are taken against the old map's keys. For example, old {A,B} and new {B,C}
    // give toRemove {A} and toAdd {C}, and the link to B is left untouched.
    Iterable<Entity> toRemove = QueryOperations.<Entity>exclude(MapSequence.fromMap(oldValues).keySet(), newValues);
    Iterable<Entity> toAdd = QueryOperations.<Entity>exclude(newValues, MapSequence.fromMap(oldValues).keySet());
    // Each stale link is found through the issue at its other end and detached from the map's
    // IssueLink entity.
    for (Entity linkedIssue : Sequence.fromIterable(toRemove)) {
      ((IssueLinkImpl) DnqUtils.<Entity>getPersistentClassInstance(MapSequence.fromMap(oldValues).get(linkedIssue), "IssueLink")).detach(MapSequence.fromMap(oldValues).get(linkedIssue));
    }
    // New links are created with this resolver's direction and link type, with the issue as the
    // origin.
    for (Entity linkedIssue : Sequence.fromIterable(toAdd)) {
      ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(issue, "Issue")).link(outward, linkedIssue, issueLinkType, issue);
    }
  }

  /**
   * Maps each linked issue to the IssueLink entity joining it to the given issue, limited to links
   * whose type equals issueLinkType. If two links reach the same issue, the later one overwrites
   * the earlier in the map.
   */
  private Map<Entity, Entity> getLinks(final Entity issue) {
    final Map<Entity, Entity> values = MapSequence.fromMap(new HashMap<Entity, Entity>());
    Iterable<Entity> issueLinks = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return equalsOrBothNull(AssociationSemantics.getToOne(it, "linkType"), issueLinkType);
      }
    });
    // With no matching link, the empty map is returned before any link type is read.
    if (QueryOperations.<Entity>isEmpty(issueLinks)) {
      return values;
    }
    // All matched links share issueLinkType, so the first link's type stands for all of them when
    // reading the directed flag.
    Entity linkType = AssociationSemantics.getToOne(QueryOperations.<Entity>getFirst(issueLinks), "linkType");
    // For an undirected type, the key is the issue at the opposite end of each link, whatever its
    // orientation.
    if (!((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null))) {
      Sequence.fromIterable(issueLinks).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          MapSequence.fromMap(values).put(((IssueLinkImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "IssueLink")).getOpposite(issue, it), it);
        }
      });
    } else {
      // For a directed type, outward keeps links sourced at this issue and keys them by target;
      // the else branch keeps links targeting this issue and keys them by source.
      if (outward) {
        Sequence.fromIterable(issueLinks).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return EntityOperations.equals(AssociationSemantics.getToOne(it, "source"), issue);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            MapSequence.fromMap(values).put(AssociationSemantics.getToOne(it, "target"), it);
          }
        });
      } else {
        Sequence.fromIterable(issueLinks).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return EntityOperations.equals(AssociationSemantics.getToOne(it, "target"), issue);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            MapSequence.fromMap(values).put(AssociationSemantics.getToOne(it, "source"), it);
          }
        });
      }
    }
    return values;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equalsOrBothNull(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
