/*
 * Supplies the predefined priority field as a single-choice enumeration backed by a shared
 * "Priorities" bundle. On first use that bundle is created with five values, with ordinals from
 * Show-stopper at 0 to Minor at 4, each given its own colour number, and "Normal" is the default.
 * A priority name or position can be checked or resolved either against a project's own field
 * bundle or against the shared bundle. getCssClassName returns the colour string of an issue's
 * current value when the prototype has the single-enum type. Values added later get an ordinal one
 * above the bundle's highest.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class IssuePrioritySuppliedField extends BaseBundleSuppliedField {
    /**
     * The bundle is found and created under this one name, so renaming it would make
     * getFieldBundle seed a second bundle.
     */
    private static final String DEFAULT_BUNDLE_NAME = "Priorities";

    public static final String MINOR = "Minor";
    private static final int MINOR_COLOR = 16;
    /**
     * The five ordinals run from 0 for Show-stopper to 4 for Minor, with no gaps and no repeats.
     */
    private static final int MINOR_ORDINAL = 4;

    public static final String NORMAL = "Normal";
    private static final int NORMAL_COLOR = 17;
    private static final int NORMAL_ORDINAL = 3;

    public static final String MAJOR = "Major";
    private static final int MAJOR_COLOR = 18;
    private static final int MAJOR_ORDINAL = 2;

    public static final String CRITICAL = "Critical";
    private static final int CRITICAL_COLOR = 19;
    private static final int CRITICAL_ORDINAL = 1;

    public static final String SHOW_STOPPER = "Show-stopper";
    private static final int SHOW_STOPPER_COLOR = 20;
    private static final int SHOW_STOPPER_ORDINAL = 0;


    @NotNull
    public Entity getFieldBundle() {
        // Fast path: an existing bundle is returned from the caller's session without taking the
        // lock.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", DEFAULT_BUNDLE_NAME)));
        if (EntityOperations.equals(bundle, null)) {
            // The lock on this instance together with the repeated query inside the new session
            // stops two threads from each seeding their own Priorities bundle.
            synchronized (this) {
                // create the default bundle in a separate session, suspending the current one
                final TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
                if (superSession != null) {
                    TransientStoreUtil.suspend(superSession);
                }
                try {
                    final TransientStoreSession transientSession = DnqUtils.beginTransientSession("getFieldBundle_0", false);
                    try {
                        bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", DEFAULT_BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle, null)) {
                            // All five values are created in the same inner session as the bundle,
                            // so they are committed together with it in the finally block.
                            bundle = EnumFieldsBundleImpl.constructor(DEFAULT_BUNDLE_NAME);
                            Entity minorField = EnumFieldImpl.constructor(MINOR_ORDINAL, MINOR, bundle);
                            ((FieldImpl) DnqUtils.getPersistentClassInstance(minorField, "Field")).setColor(MINOR_COLOR, minorField);

                            Entity normalField = EnumFieldImpl.constructor(NORMAL_ORDINAL, NORMAL, bundle);
                            ((FieldImpl) DnqUtils.getPersistentClassInstance(normalField, "Field")).setColor(NORMAL_COLOR, normalField);

                            Entity majorField = EnumFieldImpl.constructor(MAJOR_ORDINAL, MAJOR, bundle);
                            ((FieldImpl) DnqUtils.getPersistentClassInstance(majorField, "Field")).setColor(MAJOR_COLOR, majorField);

                            Entity criticalField = EnumFieldImpl.constructor(CRITICAL_ORDINAL, CRITICAL, bundle);
                            ((FieldImpl) DnqUtils.getPersistentClassInstance(criticalField, "Field")).setColor(CRITICAL_COLOR, criticalField);

                            Entity showStoperField = EnumFieldImpl.constructor(SHOW_STOPPER_ORDINAL, SHOW_STOPPER, bundle);
                            ((FieldImpl) DnqUtils.getPersistentClassInstance(showStoperField, "Field")).setColor(SHOW_STOPPER_COLOR, showStoperField);
                        }
                    } catch (Throwable t) {
                        TransientStoreUtil.abort(t, transientSession);
                        // Going by the message, abort is meant to throw itself; this throw keeps
                        // the catch from falling through.
                        throw new RuntimeException("Actual throws is inside about.");
                    } finally {
                        TransientStoreUtil.commit(transientSession);
                    }
                } finally {
                    if (superSession != null) {
                        // Resumed in finally, so the caller always gets its own session back, even
                        // after a failure.
                        DnqUtils.resumeTransientSession(superSession);
                    }
                }
            }
        }

        return bundle;
    }

    public String getCssClassName(final Entity issue) {
        Entity prototype = getPrototype();
        // The type is compared by identity with the singleEnumFieldType bean, so only that exact
        // instance qualifies; any other type gives an empty string.
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) == (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")) {
            // The issue's value is looked up twice, once to reach the Field persistent class and
            // once as the argument whose colour is read; both times it is cast to EnumField.
            return ((FieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype), "EnumField"), "Field")).getMyColor(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype), "EnumField"));
        }
        return "";
    }

    public boolean canSetPriority(Entity project, String priority) {
        // Called with create true, so asking about a project that lacks the field creates the
        // field.
        Entity pcf = getProjectField(project, true);
        if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
            Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle");
            // Exact, case-sensitive name match among the children of the project's bundle; true as
            // soon as at least one child has that name.
            return !QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle,"children")), "Field", new PropertyEqual("name", priority)));
        }
        // When the project field is not bundle-based, there is no value list to check against, so
        // any name is accepted.
        return true;
    }

    public boolean canSetPriority(String priority) {
        // Checks the shared bundle rather than a project's, and getFieldBundle creates and seeds
        // that bundle first if it is missing.
        return !QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(getFieldBundle(),"children")), "Field", new PropertyEqual("name", priority)));
    }

    public String getPriorityFromNumber(Entity project, int number) {
        Entity pcf = getProjectField(project, true);
        if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
            final Entity field = getFieldByNumber(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"), number);
            // Null when the position lies outside the bundle's values, and also when the field has
            // no name.
            return EntityOperations.equals(field, null) ? null : (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
        }
        // A project field that is not bundle-based has no ordered values, so no name can be
        // resolved.
        return null;
    }

    public String getPriorityFromNumber(int number) {
        final Entity field = getFieldByNumber(getFieldBundle(), number);
        return EntityOperations.equals(field, null) ? null : (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    }

    /**
     * Walks the bundle's sorted values and returns the one at zero-based position number. For
     * example, number 2 gives the third entry, while a negative number, or one at least as large
     * as the value count, gives null because count never matches it.
     */
    private Entity getFieldByNumber(final Entity bundle, final int number) {
        int count = 0;
        for (Entity field : (Iterable<Entity>) (((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getSorted(bundle))) {
            if (count == number) {
                return field;
            }
            count++;
        }
        return null;
    }

    public String getDefaultValueName() {
        // Names one of the five values seeded into the shared bundle.
        return NORMAL;
    }

    protected CustomFieldType getCustomFieldType() {
        return (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
    }

    protected Entity createValue(String valueName, Entity bundle) {
        // The new value gets the bundle's highest ordinal plus one; with the five seeded values,
        // where Minor holds 4, the first added value would get 5.
        return EnumFieldImpl.constructor(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, DnqUtils.cast(bundle, "EnumFieldsBundle"));
    }
}
