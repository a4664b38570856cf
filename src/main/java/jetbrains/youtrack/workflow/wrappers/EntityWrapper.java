/*
 * Wraps a transient entity for workflow scripts, so fields can be read and written by name and
 * change state within the current session can be queried. Reads consult the entity type's
 * metadata: association ends take the to-one or to-many path, and everything else is treated as a
 * primitive or text property. Results pass through wrap, which turns entities into EntityWrapper
 * or IssueWrapper and iterables into sequence wrappers that share this wrapper's EventContext.
 * Writes, unwrapping and parameter conversion for invoke go to resolvers from the
 * "valueResolveUtil" bean, which is looked up through ServiceLocator on every call.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.PropertyMetaData;
import jetbrains.exodus.database.PropertyType;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

import org.apache.commons.lang.ClassUtils;
import org.jetbrains.annotations.Nullable;

public class EntityWrapper {
    private EventContext eventContext;
    private TransientEntity entity;

    /**
     * Optional display text. When set, toString returns it instead of the entity's id string, and
     * equals compares it with enum references.
     */
    private String entityStringValue;

    EntityWrapper(EventContext eventContext, Entity entity) {
        this(eventContext, entity, null);
    }

    EntityWrapper(EventContext eventContext, Entity entity, String entityStringValue) {
        this.eventContext = eventContext;
        // The cast means a non-transient entity fails here with ClassCastException.
        this.entity = (TransientEntity) entity;
        this.entityStringValue = entityStringValue;
    }

    public boolean isChanged(String fieldName) {
        return entity.hasChanges(fieldName);
    }

    public boolean becomes(String fieldName, String value) {
        // True only when the field changed in the current session and its current string equals
        // value, compared null-safely.
        return isChanged(fieldName) && isEqual(getString(fieldName), value);
    }

    public String getString(String fieldName) {
        return getString(entity, fieldName);
    }

    /**
     * Returns null in this class. The one-argument getString, becomes, getOldValue and wrap all
     * read field text through this method.
     */
    public String getString(Entity entity, String fieldName) {
        return null;
    }

    public Object added(String fieldName) {
        // No field name is passed, so the added links come back as an ImmutableIterableWrapper and
        // not as the event context's field wrapper.
        return wrap(null, entity.getAddedLinks(fieldName));
    }

    public Object removed(String fieldName) {
        // Unlike added, the field name is passed, so the event context supplies the wrapper for
        // this field.
        return wrap(fieldName, entity.getRemovedLinks(fieldName));
    }

    /**
     * A new entity has no earlier state, so it is returned as is. Otherwise a read-only copy of
     * the state recorded in the session's change description is returned.
     */
    private Entity getOriginalEntity() {
        final TransientChangesTracker changesTracker = DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
        final TransientEntityChange change = changesTracker.getChangeDescription(this.entity);
        final TransientEntity entity = change.getTransientEntity();
        if (entity.isNew()) return entity;
        return DnqUtils.getCurrentTransientSession().newReadonlyLocalCopy(change);
    }

    /**
     * For a to-one field, the first removed link is the value that was replaced; its display text
     * is read from the pre-change copy. For a to-many field, the removed links are returned as an
     * immutable sequence. Anything else falls back to the primitive old value.
     */
    public Object getOldValue(final String fieldName) {
        final AssociationEndMetaData aemd = getEntityMetaData().getAssociationEndMetaData(fieldName);
        if (aemd != null) {
            switch (aemd.getCardinality()) {
                case _0_1:
                case _1:
                    Entity old = Sequence.fromIterable(entity.getRemovedLinks(fieldName)).first();
                    return wrap(fieldName, old, getString(getOriginalEntity(), fieldName));
                case _0_n:
                case _1_n:
                    return wrap(null, entity.getRemovedLinks(fieldName));
                default:
                    // fall through to primitive old value
                    break;
            }
        }
        return PrimitiveAssociationSemantics.getOldValue(entity, fieldName, null);
    }

    public boolean isNew() {
        return EntityOperations.isNew(entity);
    }

    public void delete() {
        EntityOperations.remove(entity);
    }

    protected BasePersistentClassImpl getInstance() {
        return DnqUtils.getPersistentClassInstance(entity, null);
    }

    public Object invoke(String methodName) {
        // The null argument is passed as a null array, which the overload below counts as zero
        // parameters.
        return invoke(methodName, null);
    }

    /**
     * The script-level method is found by entity type, name and arity. Each argument is converted
     * by a resolver chosen from that method's declared parameter type, and the entity is appended
     * as an extra final argument. For example, invoke("m", x) calls a Java method m(T, Entity)
     * with (unwrapped x, entity), and the result is wrapped.
     */
    public Object invoke(String methodName, Object... params) {
        final int paramsCount = params != null ? params.length : 0;
        final EntityAccessUtil entityAccessUtil = (EntityAccessUtil) ServiceLocator.getBean("entityAccessUtil");
        final YMethod yMethod = entityAccessUtil.findMethod(entity.getType(), methodName, paramsCount);
        if (yMethod == null)
            throw new UnsupportedOperationException("Can't find method " + entity.getType() + "." + methodName + "() with " + paramsCount + " parameters");

        final Class[] paramTypes = new Class[paramsCount + 1];
        final Object[] unwrappedParams = new Object[paramsCount + 1];
        for (int i = 0; i < paramsCount; i++) {
            final TypedValueResolver valueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getResolver(ListSequence.fromList(yMethod.getParameters()).getElement(i).getTypeReference());
            paramTypes[i] = valueResolver.getType();
            unwrappedParams[i] = valueResolver.unwrap(params[i]);
        }
        // last parameter is always the entity
        paramTypes[paramsCount] = Entity.class;
        unwrappedParams[paramsCount] = entity;

        final BasePersistentClassImpl instance = getInstance();
        // InvocationTargetException is unwrapped so the called method's own exception reaches the
        // script; runtime exceptions pass through as they are and checked ones are wrapped. Other
        // reflective failures, such as a missing method, are handled the same way.
        try {
            final Method m = getMethod(instance.getClass(), methodName, paramTypes);
            return wrap(null, m.invoke(instance, unwrappedParams));
        } catch (InvocationTargetException e) {
            final Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            throw new RuntimeException(target);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first public method with the given name and parameter count whose parameter
     * types, with primitives boxed, accept the computed types; an int parameter therefore matches
     * Integer.class. If several overloads match, the choice depends on the order getMethods
     * returns them in. On failure the message has the form ClassName(type1, type2).
     */
    private Method getMethod(Class instance, String methodName, Class[] paramTypes) throws NoSuchMethodException {
        for (Method curMethod : instance.getMethods()) {
            if (isNotEqual(curMethod.getName(), methodName))
                continue;
            final Class<?>[] curParameters = curMethod.getParameterTypes();
            if (curParameters.length != paramTypes.length)
                continue;

            boolean isAllArgumentsMatch = true;
            for (int i = 0; i < curParameters.length; i++) {
                if (!ClassUtils.primitiveToWrapper(curParameters[i]).isAssignableFrom(ClassUtils.primitiveToWrapper(paramTypes[i]))) {
                    isAllArgumentsMatch = false;
                    break;
                }
            }
            if (!isAllArgumentsMatch)
                continue;

            return curMethod;
        }

        final StringBuilder builder = new StringBuilder();
        builder.append(instance.getName()).append('(');
        boolean first = true;
        for (Class paramType : paramTypes) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(paramType.getName());
        }
        builder.append(')');
        throw new NoSuchMethodException(builder.toString());
    }

    public Object get(String fieldName) {
        // Association ends are checked first; a field is read as a property only when it is not an
        // association of a known cardinality.
        final AssociationEndMetaData aemd = getEntityMetaData().getAssociationEndMetaData(fieldName);
        if (aemd != null) {
            switch (aemd.getCardinality()) {
                case _0_1:
                case _1:
                    // Passing the field name lets wrap fill in the linked entity's display text
                    // from getString.
                    return wrap(fieldName, AssociationSemantics.getToOne(entity, fieldName));
                case _0_n:
                case _1_n:
                    return wrap(fieldName, AssociationSemantics.getToMany(entity, fieldName));
                default:
                    // fall through to primitive property
                    break;
            }
        }
        PropertyMetaData pmd = getEntityMetaData().getPropertyMetaData(fieldName);
        if (pmd == null) {
            // A name that is neither an association nor a property raises UnknownFieldException.
            throw new UnknownFieldException(entity.getType(), fieldName);
        }
        switch (pmd.getType()) {
            case PRIMITIVE:
                return PrimitiveAssociationSemantics.get(entity, fieldName, null);
            case TEXT:
                // TEXT properties are stored as blobs and read back as strings. Any property type
                // other than PRIMITIVE or TEXT raises IllegalArgumentException.
                return PrimitiveAssociationSemantics.getBlobAsString(entity, fieldName);
            default:
                throw new IllegalArgumentException("Fields of type " + PropertyType.BLOB + pmd.getType());
        }
    }

    /**
     * Reports whether a to-one link is set, a to-many link is non-empty or a property is non-null.
     * An unknown field throws instead of returning false.
     */
    public boolean has(String fieldName) {
        final AssociationEndMetaData aemd = getEntityMetaData().getAssociationEndMetaData(fieldName);
        if (aemd != null) {
            switch (aemd.getCardinality()) {
                case _0_1:
                case _1:
                    return !EntityOperations.equals(AssociationSemantics.getToOne(entity, fieldName), null);
                case _0_n:
                case _1_n:
                    return !AssociationSemantics.getToMany(entity, fieldName).isEmpty();
                default:
                    // fall through to primitive property
                    break;
            }
        }
        PropertyMetaData pmd = getEntityMetaData().getPropertyMetaData(fieldName);
        if (pmd != null) {
            return PrimitiveAssociationSemantics.get(entity, fieldName, null) != null;
        }
        throw new UnknownFieldException(entity.getType(), fieldName);
    }

    public EntityWrapper set(String fieldName, Object value) {
        return set(null, fieldName, value);
    }

    /**
     * The resolver is chosen by project, entity type and field name; the public overload passes a
     * null project. Returning this allows chained calls.
     */
    protected EntityWrapper set(Entity project, String fieldName, Object value) {
        boolean isReadonly = false;
        if (isReadonly) {
            throw new IllegalArgumentException("Can't set field [" + fieldName + "]");
        }
        final PropertyValueResolver valueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getResolver(project, entity.getType(), fieldName);
        valueResolver.set(entity, value);
        return this;
    }

    private EntityMetaData getEntityMetaData() {
        return ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(entity.getType());
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean equals(Object object) {
        // The other object is unwrapped with a null field name, so an enum reference can compare
        // equal when its value matches toString case-insensitively. Otherwise entity equality
        // decides.
        object = unwrap(null, object);
        if (object instanceof EnumReference) {
            final String value = ((EnumReference) object).getValue();
            return (value != null && value.equalsIgnoreCase(this.toString()));
        }
        return EntityOperations.equals(entity, object);
    }

    @Override
    public String toString() {
        return entityStringValue != null ? entityStringValue : entity.toIdString();
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }

    /**
     * A null field name gives a plain immutable sequence; otherwise the event context decides the
     * wrapper for this entity type and field.
     */
    protected Iterable getIterableWrapper(@Nullable String fieldName, Iterable iter) {
        return fieldName == null ? new ImmutableIterableWrapper(this, iter) : eventContext.getIterableWrapper(getEntity().getType(), fieldName, this, iter);
    }

    /**
     * Null stays null. Issue entities become IssueWrapper, and other entities become
     * EntityWrapper, whose display text is read from this wrapper's field when it is not supplied.
     * Iterables are wrapped unless they are already an ImmutableIterableWrapper, so wrapping the
     * same sequence again does not nest it. Any other value is returned unchanged.
     */
    protected Object wrap(@Nullable String field, Object value, String stringValue) {
        if (value == null) return null;
        if (value instanceof Entity) {
            if (isEqual(((Entity) value).getType(), "Issue")) {
                return new IssueWrapper(eventContext, DnqUtils.cast(value, "Issue"));
            }
            if (stringValue == null && field != null)
                stringValue = getString(field);
            return new EntityWrapper(eventContext, (Entity) value, stringValue);
        }
        if (value instanceof Iterable && !(value instanceof ImmutableIterableWrapper)) {
            return getIterableWrapper(field, (Iterable) value);
        }
        return value;
    }

    protected Object wrap(@Nullable String field, Object o) {
        return wrap(field, o, null);
    }

    protected Object unwrap(String fieldName, Object wrapper) {
        // The resolver is chosen by this entity and the field name; a null field name is passed by
        // equals and by the sequence wrappers.
        return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getResolver(entity, fieldName).unwrap(wrapper);
    }

    public static EntityWrapper create(EventContext context, Entity entity) {
        return new EntityWrapper(context, entity);
    }

    // null-safe equality
    private static boolean isEqual(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean isNotEqual(Object a, Object b) {
        return a != null ? !a.equals(b) : a != b;
    }

}
