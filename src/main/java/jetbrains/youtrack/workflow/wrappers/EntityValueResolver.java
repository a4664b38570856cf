/*
 * Resolves workflow values that refer to entities of one type, either a single entity or several.
 * getType reports Iterable for the multi case and Entity otherwise, and values are never
 * primitive. Unwrapping turns an enum reference into an entity through an optional resolver and
 * fails when nothing matches. Subclasses can override resolveEnumReference to add a fallback
 * lookup.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;

public class EntityValueResolver extends ValueResolverImpl implements TypedValueResolver {
    protected String oppositeType;
    private EnumReferenceResolver enumReferenceResolver;
    private boolean myMulti;

    public EntityValueResolver(AssociationEndMetaData opposite, EnumReferenceResolver enumReferenceResolver) {
        // The entity type name and multiplicity are taken from the far end of the association, so
        // a to-many association yields a multi resolver.
        this.oppositeType = opposite.getOppositeEntityMetaData().getType();
        setMulti(opposite.getCardinality().isMultiple());
        this.enumReferenceResolver = enumReferenceResolver;
    }

    public EntityValueResolver(YClazz type, boolean isMulti, EnumReferenceResolver enumReferenceResolver) {
        this.oppositeType = type.getName();
        setMulti(isMulti);
        this.enumReferenceResolver = enumReferenceResolver;
    }

    public Class getType() {
        return getMulti() ? Iterable.class : Entity.class;
    }

    public boolean isPrimitive() {
        return false;
    }

    public Object unwrap(Object wrapper) {
        Object res = super.unwrap(wrapper);
        if(res instanceof EnumReference){
            // Only enum references need resolving; any other unwrapped value is returned
            // unchanged. A reference that stays unresolved raises IllegalArgumentException naming
            // the type and the reference.
            res = resolveEnumReference((EnumReference) wrapper);
            if (res == null)
                throw new IllegalArgumentException("Can't find " + oppositeType + " [" + wrapper + "]");
        }
        return res;
    }

    /**
     * With no resolver configured this returns null, which makes unwrap throw.
     */
    protected Object resolveEnumReference(EnumReference enumReference) {
        Object resolvedValue = null;
        if (enumReferenceResolver != null) {
            resolvedValue = enumReferenceResolver.resolve(enumReference);
        }
        return resolvedValue;
    }

    public boolean getMulti() {
        return myMulti;
    }

    private void setMulti(boolean value) {
        myMulti = value;
    }
}
