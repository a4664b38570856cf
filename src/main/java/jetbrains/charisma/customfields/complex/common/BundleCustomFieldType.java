/*
 * Adapts custom field types whose values come from a named bundle of value entities, with field
 * type specifics left to subclasses. Defaults move between a string map and a
 * BundleCustomFieldDefaults entity linked from the prototype: setDefaults writes the keys
 * "defaultBundle" and "attachBundlePolicy", and getDefaults reads the same two keys back. The
 * class also supplies a renderer, a stand-alone parser field, project field creation, a comparison
 * by the values' "ordinal" property, and an issue query keyed by the prototype's id. Subclasses
 * provide bundle creation, value selection, keys and association registration.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public abstract class BundleCustomFieldType<V> extends CustomFieldType<Entity, V> {
    @Override
    public V createValueFromString(String s) {
        // Values are never parsed from plain strings here, so callers always get null from this
        // type.
        return null;
    }

    @Override
    public DefaultFieldValueRenderer getValueRenderer(String emptyFieldText) {
        // The renderer lists several values or a single one according to isMultiValue().
        return new BundleFieldValueRenderer(emptyFieldText, isMultiValue());
    }

    @Override
    protected AloneCustomField createAloneCustomField() {
        return new ParserAloneBundleField<>(this);
    }

    @Override
    public void setDefaults(Entity prototype, Map<String, String> defaults) {
        // Bundle handling runs only when the key is present, so a map with just
        // "attachBundlePolicy" leaves the linked bundle as it is.
        if (MapSequence.fromMap(defaults).containsKey("defaultBundle")) {
            final String bundle = MapSequence.fromMap(defaults).get("defaultBundle");

            if (StringUtils.isNotEmpty(bundle)) {
                // Looks up a FieldBundle by its exact name and takes the first match; if two
                // bundles share a name, either one may be picked.
                final Entity entity = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle",
                        new PropertyEqual("name", (Comparable) MapSequence.fromMap(defaults).get("defaultBundle"))));
                if (EntityOperations.equals(entity, null)) {
                    // The exception is tied to the prototype entity only while that entity has not
                    // been removed.
                    throw EntityOperations.isRemoved(prototype)
                            ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundle + "]"))
                            : new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundle + "]", (TransientEntity) prototype));
                }

                // The prototype holds at most one defaults entity, so the first save creates it
                // and later saves only swap its bundle link.
                final Entity defaultsBundle = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
                if (EntityOperations.equals(defaultsBundle, null)) {
                    // Creates defaults pointing at the found bundle and links them both ways
                    // through "defaults" and "prototype".
                    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", BundleCustomFieldDefaultsImpl.constructor(entity));
                } else {
                    DirectedAssociationSemantics.setToOne(defaultsBundle, "bundle", entity);
                }
            } else {
                // An empty or null "defaultBundle" clears the defaults entity altogether.
                final Entity defaultBundle = AssociationSemantics.getToOne(prototype, "defaults");
                if (!EntityOperations.equals(defaultBundle, null)) {
                    EntityOperations.remove(defaultBundle);
                    // Returning here skips the "attachBundlePolicy" step, because there is no
                    // longer a defaults entity to hold a policy; with no defaults to begin with,
                    // that step finds none and does nothing either.
                    return;
                }
            }
        }
        if (MapSequence.fromMap(defaults).containsKey("attachBundlePolicy")) {
            // The policy is only stored on an existing defaults entity; sending
            // "attachBundlePolicy" without a bundle has no effect.
            if (!EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null)) {
                // Only the exact string "1" turns auto-attach on; for example "0", "2" or null all
                // give false.
                final boolean autoAttach = equalsAttachPolicy(MapSequence.fromMap(defaults).get("attachBundlePolicy"), "1");
                ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults"), "BundleCustomFieldDefaults"))
                        .setClone(autoAttach, DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults"));
            }
        }
    }

    @Override
    public Map<String, String> getDefaults(Entity prototype) {
        // Returns an empty map when the prototype has no defaults; otherwise it holds exactly two
        // keys, in insertion order.
        final Entity customFieldDefaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
        final Map<String, String> result = MapSequence.fromMap(new LinkedHashMap<String, String>(16, 0.75F, false));
        if (!EntityOperations.equals(customFieldDefaults, null)) {
            // A missing policy reads as 0, and the byte is written in decimal, so a stored 2 comes
            // back as "2", the same form setDefaults reads.
            MapSequence.fromMap(result).put("attachBundlePolicy", String.valueOf((Byte) PrimitiveAssociationSemantics.get(customFieldDefaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))));
            final Entity bundle = AssociationSemantics.getToOne(customFieldDefaults, "bundle");
            MapSequence.fromMap(result).put("defaultBundle", (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
        }
        return result;
    }

    @Override
    public void checkAutoAttachedConstraints(Entity defaults) {
        // Stays null unless a usable bundle is found, and null causes the "defaultBundle is
        // required" failure below.
        Entity value = null;
        if (DnqUtils._instanceOf(defaults, "BundleCustomFieldDefaults")) {
            Entity typedDefaults = DnqUtils.cast(defaults, "BundleCustomFieldDefaults");
            // policy 2 means the bundle is never attached automatically
            if (equalsAttachPolicyValue((Byte) PrimitiveAssociationSemantics.get(typedDefaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)), (byte) 2)) {
                return;
            }
            // A bundle that has been removed counts as missing, just like no bundle at all.
            if (!EntityOperations.equals(AssociationSemantics.getToOne(typedDefaults, "bundle"), null)
                    && !EntityOperations.isRemoved(AssociationSemantics.getToOne(typedDefaults, "bundle"))) {
                value = AssociationSemantics.getToOne(typedDefaults, "bundle");
            }
        } else if (!EntityOperations.equals(defaults, null)) {
            value = AssociationSemantics.getToOne(defaults, "bundle");
        }
        if (value == null) {
            throw EntityOperations.isRemoved(defaults)
                    ? new ConstraintsValidationException(new UserConstraintValidationException("defaultBundle is required"))
                    : new ConstraintsValidationException(new UserConstraintValidationException("defaultBundle is required", (TransientEntity) defaults));
        }
    }

    @Override
    public void unregisterAssocation(Entity prototype) {
        // The association is removed from the "Issue" type under the prototype's id, the same name
        // filterIssuesByValue queries by.
        final ModelMetaData modelMetaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");

        modelMetaData.removeAssociation("Issue", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
    }

    protected abstract void registerAssociation(Entity prototype, String systemName);

    @Override
    protected Entity createProjectCustomField(Entity project, Entity prototype) {
        return BundleProjectCustomFieldImpl.constructor(project, prototype);
    }

    @Override
    public int compare(Object val1, Object val2) {
        // Both values must be Field entities with an ordinal set, since a null Integer cannot
        // unbox to int.
        int ord1 = (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(val1, "Field"), "ordinal", Integer.class, null);
        int ord2 = (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(val2, "Field"), "ordinal", Integer.class, null);
        // Compares ordinals without subtraction; for example ordinals 3 and 5 give -1, and two
        // equal ordinals give 0.
        if (ord1 > ord2) {
            return 1;
        } else if (ord1 < ord2) {
            return -1;
        }
        return 0;
    }

    public abstract Iterable<Entity> selectValues(Iterable<Entity> values, Entity prototype);

    public abstract String getKey();

    public abstract Iterable<String> getTreeKeys();

    public abstract Entity createBundle(final String locName);

    /**
     * Narrows the given issues to those whose link named by the prototype's id points at
     * searchValue.
     */
    public Iterable<Entity> filterIssuesByValue(Iterable<Entity> issues, Entity prototype, Entity searchValue) {
        return QueryOperations.query(issues, "Issue",
                new LinkEqual(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), searchValue));
    }

    /**
     * Compares without null checks on the caller's side: two nulls are equal, and a null never
     * equals a non-null value.
     */
    private static boolean equalsAttachPolicy(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean equalsAttachPolicyValue(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

}
