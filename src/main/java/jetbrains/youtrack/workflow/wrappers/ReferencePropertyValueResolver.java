/*
 * Writes a link-valued property of an entity from a script value. set refuses read-only fields,
 * unwraps the value, and builds an accessor chosen by the kind of this association end and the
 * cardinality of the opposite end. It then calls setMulti when this end holds many targets and
 * setSingle otherwise. The accessors map set, add, remove and clear onto the directed, undirected
 * or aggregation association calls with the right link names on each side. setMulti applies only
 * the deltas of a ChangedIterable that belongs to the same entity and link; any other Iterable
 * replaces the whole collection.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

public class ReferencePropertyValueResolver extends EntityValueResolver implements PropertyValueResolver {
  /**
   * Name of this association end, which also serves as the source-to-target link name.
   */
  private String propertyName;
  private AssociationEndMetaData associationEndMetaData;

  public ReferencePropertyValueResolver(AssociationEndMetaData associationEndMetaData, EnumReferenceResolver enumReferenceResolver) {
    super(associationEndMetaData, enumReferenceResolver);
    this.propertyName = associationEndMetaData.getName();
    this.associationEndMetaData = associationEndMetaData;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public String getTypeName() {
    // The inherited oppositeType is also passed to accessors as targetType, where it appears in
    // their error messages.
    return oppositeType;
  }

  @Override
  public void set(Entity source, Object value) {
    String typeName = source.getType();
    // The read-only check comes before unwrapping, so it applies whatever the value is.
    if (((EntityAccessUtil) (ServiceLocator.getBean("entityAccessUtil"))).isFieldReadOnly(typeName, getPropertyName())) {
      throw new UnsupportedOperationException("Field " + getPropertyName() + " of type " + typeName + " is readonly.");
    }
    // The accessors test the unwrapped value for Entity, Iterable and ChangedIterable.
    value = unwrap(value);

    AssociationSemanticsAccessor accessor = getAssociationSemanticsAccessor(source);
    // Only this end's cardinality picks between the collection path and the single-target path.
    if (getSourceEnd().getCardinality().isMultiple()) {
      accessor.setMulti(value);
    } else {
      accessor.setSingle(value);
    }
  }

  private AssociationSemanticsAccessor getAssociationSemanticsAccessor(Entity source) {
    AssociationSemanticsAccessor accessor;
    // Dispatch example: an undirected end whose opposite end is multiple gets the from-many
    // accessor; a child end whose opposite end is single gets the child-from-one accessor. A
    // directed end ignores the opposite end entirely.
    switch (getSourceEnd().getAssociationEndType()) {
      case DirectedAssociationEnd:
        accessor = new DirectedAssociationSemanticsAccessor(source, getSourceToTarget(), getTypeName());
        break;
      case UndirectedAssociationEnd:
        if (getTargetEnd().getCardinality().isMultiple()) {
          accessor = new UnirectedFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        } else {
          accessor = new UnirectedFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        }
        break;
      case ParentEnd:
        accessor = new ParentAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        break;
      case ChildEnd:
        if (getTargetEnd().getCardinality().isMultiple()) {
          accessor = new ChildFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        } else {
          accessor = new ChildFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        }
        break;
      default:
        // Any other association end type is rejected.
        throw new UnsupportedOperationException();
    }
    return accessor;
  }

  private String getSourceToTarget() {
    return getSourceEnd().getName();
  }

  private String getTargetToSource() {
    return getTargetEnd().getName();
  }

  private AssociationEndMetaData getSourceEnd() {
    return associationEndMetaData;
  }

  private AssociationEndMetaData getTargetEnd() {
    // The opposite end is looked up through the association metadata of this end.
    return associationEndMetaData.getAssociationMetaData().getOppositeEnd(associationEndMetaData);
  }

  /**
   * Holds the source entity, link name and target type shared by each accessor, and turns script
   * values into the add, remove, clear or set calls supplied by subclasses.
   */
  private static abstract class AssociationSemanticsAccessor {
    protected Entity source;
    protected String sourceToTarget;
    protected String targetType;

    public AssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetType) {
      this.source = source;
      this.sourceToTarget = sourceToTarget;
      this.targetType = targetType;
    }

    public void setMulti(Object values) {
      // A ChangedIterable for a different entity or link yields null here, so it takes the
      // full-replace branch below.
      MutableIterableWrapper.ChangedIterable changedIterable = asChangedIterable(values);
      if (changedIterable != null) {
        // Delta path: every pending addition is linked before every pending removal is unlinked,
        // and stored links that are in neither set are not touched.
        for (Object toAdd : Sequence.fromIterable(changedIterable.getAdded())) {
          add(asEntity(toAdd));
        }
        for (Object toRemove : Sequence.fromIterable(changedIterable.getRemoved())) {
          remove(asEntity(toRemove));
        }
      } else {
        Iterable<Object> newValues = asIterable(values);

        // Full-replace path: every existing link is cleared, then each element is linked in
        // iteration order.
        clear();
        for (Object newValue : Sequence.fromIterable(newValues)) {
          add(asEntity(newValue));
        }
      }
    }

    public void setSingle(Object value) {
      // A null value fails the Entity check, so a single-valued link cannot be set to null through
      // this path.
      Entity entity = asEntity(value);
      set(entity);
    }

    public abstract void set(Entity target);

    public abstract void add(Entity target);

    public abstract void remove(Entity target);

    public abstract void clear();

    /**
     * Anything that is not an Entity, including null, throws with the target type and link name in
     * the message.
     */
    private Entity asEntity(Object object) {
      if (object instanceof Entity) {
        return (Entity) object;
      } else {
        throw new UnsupportedOperationException("Can't set value [" + object + "] to field " + targetType + "." + sourceToTarget);
      }
    }

    /**
     * Returns the view only when matchProperty confirms it was built for this source entity and
     * this link name.
     */
    private MutableIterableWrapper.ChangedIterable asChangedIterable(Object value) {
      if (value instanceof MutableIterableWrapper.ChangedIterable) {
        MutableIterableWrapper.ChangedIterable changedIterable = (MutableIterableWrapper.ChangedIterable) value;
        if (changedIterable.matchProperty(source, sourceToTarget)) {
          return changedIterable;
        }
      }
      return null;
    }

    private Iterable<Object> asIterable(Object object) {
      if (object instanceof Iterable) {
        return (Iterable<Object>) object;
      } else {
        throw new UnsupportedOperationException("Can't set value [" + object + "] to field " + targetType + "." + sourceToTarget);
      }
    }
  }

  /**
   * Directed links are stored only on the source side, so no reverse link name is needed.
   */
  private static class DirectedAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    public DirectedAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetType) {
      super(source, sourceToTarget, targetType);
    }

    public void set(Entity target) {
      DirectedAssociationSemantics.setToOne(source, sourceToTarget, target);
    }

    public void add(Entity target) {
      DirectedAssociationSemantics.createToMany(source, sourceToTarget, target);
    }

    public void remove(Entity target) {
      DirectedAssociationSemantics.removeToMany(source, sourceToTarget, target);
    }

    public void clear() {
      DirectedAssociationSemantics.clearToMany(source, sourceToTarget);
    }
  }

  /**
   * Used when the opposite end is single: set links one to one, and add, remove and clear treat
   * the source as the one side of a one-to-many link.
   */
  private static class UnirectedFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    private String targetToSource;

    public UnirectedFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    public void set(Entity target) {
      UndirectedAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, target);
    }

    public void add(Entity target) {
      UndirectedAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, target);
    }

    public void remove(Entity target) {
      UndirectedAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, target);
    }

    public void clear() {
      UndirectedAssociationSemantics.clearOneToMany(source, sourceToTarget, targetToSource);
    }
  }

  private static class UnirectedFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    private String targetToSource;

    public UnirectedFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    /**
     * The arguments are swapped: the target and its reverse link come first and the source last,
     * so the link is set from the opposite side.
     */
    public void set(Entity target) {
      UndirectedAssociationSemantics.setManyToOne(target, targetToSource, sourceToTarget, source);
    }

    public void add(Entity target) {
      // Reached when this end is multiple and the opposite end is multiple, so collection changes
      // go through the many-to-many calls.
      UndirectedAssociationSemantics.createManyToMany(source, sourceToTarget, targetToSource, target);
    }

    public void remove(Entity target) {
      UndirectedAssociationSemantics.removeManyToMany(source, sourceToTarget, targetToSource, target);
    }

    public void clear() {
      UndirectedAssociationSemantics.clearManyToMany(source, sourceToTarget, targetToSource);
    }
  }

  /**
   * The source is the parent side of an aggregation; clear needs only the parent's link name.
   */
  private static class ParentAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    private String targetToSource;

    public ParentAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    public void set(Entity target) {
      AggregationAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, target);
    }

    public void add(Entity target) {
      AggregationAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, target);
    }

    public void remove(Entity target) {
      AggregationAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, target);
    }

    public void clear() {
      AggregationAssociationSemantics.clearOneToMany(source, sourceToTarget);
    }
  }

  /**
   * The source is the child side and the parent holds at most one child; set is issued from the
   * parent side with the arguments swapped.
   */
  private static class ChildFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    private String targetToSource;

    public ChildFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    public void set(Entity target) {
      AggregationAssociationSemantics.setOneToOne(target, targetToSource, sourceToTarget, source);
    }

    public void add(Entity value) {
      // Collection operations on a child end throw, so only setSingle succeeds for this accessor.
      throw new UnsupportedOperationException();
    }

    public void remove(Entity value) {
      throw new UnsupportedOperationException();
    }

    public void clear() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * The source is one of the parent's many children; set links the child under the target parent
   * from the parent side, and the collection operations throw.
   */
  private static class ChildFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {
    private String targetToSource;

    public ChildFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    public void set(Entity target) {
      AggregationAssociationSemantics.setManyToOne(target, targetToSource, sourceToTarget, source);
    }

    public void add(Entity value) {
      throw new UnsupportedOperationException();
    }

    public void remove(Entity value) {
      throw new UnsupportedOperationException();
    }

    public void clear() {
      throw new UnsupportedOperationException();
    }
  }
}
