/*
 * Provides the predefined Subsystem field, which is backed by an owned-field bundle named
 * "Subsystems". When first created, that bundle holds only the value "No subsystem".
 * getFieldBundle uses the same locked, re-checked creation in a separate transient session as the
 * other supplied fields. insertMissingValues moves a project's old subsystem entities into values
 * of the project's bundle field. It carries each subsystem's default assignee over as the value's
 * owner, and it turns the project's default subsystem into the field's default value.
 * getNewValueName and checkValue adjust name mapping and matching to this field.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.SingleOwnedFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueSubsystemSuppliedField extends BaseBundleSuppliedField {
    private static final String BUNDLE_NAME = "Subsystems";
    private static final String DEFAULT_SUBSYSTEM = "No subsystem";

    @Override
    protected Entity createValue(String valueName, Entity bundle) {
        // The new value goes after the bundle's highest ordinal and is created with no owner
        // argument. With only the seeded value present (ordinal 0), it gets ordinal 1.
        return OwnedFieldImpl.constructor(DnqUtils.cast(bundle, "OwnedFieldBundle"), valueName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);
    }

    @Override
    public String getDefaultValueName() {
        return DEFAULT_SUBSYSTEM;
    }

    @Override
    public Entity getFieldBundle() {
        // This is a fast-path lookup outside the lock in the caller's session. A miss leads to the
        // locked re-check below.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle",
                new PropertyEqual("name", BUNDLE_NAME)));
        if (EntityOperations.equals(bundle, null)) {
            // re-check and create the bundle in a separate transient session
            synchronized (this) {
                // The caller's session is suspended so the bundle is created and committed in its
                // own session. It is resumed in the outer finally on every path.
                TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
                if (superSession != null) {
                    TransientStoreUtil.suspend(superSession);
                }
                try {
                    TransientStoreSession transientSession = DnqUtils.beginTransientSession("getFieldBundle_0", false);
                    try {
                        // The lookup is repeated under the lock, so a thread that waited does not
                        // create a duplicate bundle.
                        bundle = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle",
                                new PropertyEqual("name", BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle, null)) {

                            bundle = OwnedFieldBundleImpl.constructor(BUNDLE_NAME);
                            // The seeded bundle holds only this one value, at ordinal 0, which
                            // matches getDefaultValueName.
                            OwnedFieldImpl.constructor(bundle, DEFAULT_SUBSYSTEM, 0);
                        }
                    } catch (Throwable ex) {
                        TransientStoreUtil.abort(ex, transientSession);
                        // This is reached only if abort returns normally.
                        throw new RuntimeException("Actual throws is inside about.");
                    } finally {
                        TransientStoreUtil.commit(transientSession);
                    }
                } finally {
                    if (superSession != null) {
                        DnqUtils.resumeTransientSession(superSession);
                    }
                }
            }
        }
        return bundle;
    }

    @Override
    protected CustomFieldType getCustomFieldType() {
        return ((SingleOwnedFieldType) ServiceLocator.getBean("singleOwnedFieldType"));
    }

    @Override
    public byte getAttachBundlePolicy() {
        return 1;
    }

    @Override
    public void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValues) {
        // The old values are processed in batches of 1000, since the take count reduces to exactly
        // 1000, starting at the number already processed. Each batch is copied into a list before
        // it is modified. The loop stops after a batch that yields nothing. For example, 2500 old
        // values give batches at offsets 0, 1000 and 2000 (500 items), and then an empty batch at
        // 2500 ends the loop.
        boolean goon = true;
        int entitiesProcessed = 0;
        while (goon) {
            goon = false;
            for (Entity projectSubsystem : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitiesProcessed), entitiesProcessed + 1000 - entitiesProcessed)).toListSequence()) {
                final Entity project = AssociationSemantics.getToOne(projectSubsystem, "project");
                final Entity field = DnqUtils.cast(getProjectField(project, true), "BundleProjectCustomField");
                // The old name is read from whichever property the caller names, and it may be
                // null.
                final String oldValueName = (String) PrimitiveAssociationSemantics.get(projectSubsystem, oldEntityNameProperty, String.class, null);
                final String newValueName = getNewValueName(oldValueName);
                // The value is looked up by its new name among the children of the field's bundle.
                // When several old subsystems map to the same name, they all share one value.
                Entity correspondingField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")), "Field", new PropertyEqual("name", newValueName)));
                if (EntityOperations.equals(correspondingField, null)) {
                    // The old subsystem's default assignee becomes the owner only when a value is
                    // created here. A value that already exists keeps its current owner.
                    Entity owner = AssociationSemantics.getToOne(projectSubsystem, "defaultAssignee");
                    correspondingField = OwnedFieldImpl.constructor(DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "OwnedFieldBundle"), newValueName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getHighestOrdinal(AssociationSemantics.getToOne(field, "bundle")) + 1, owner);
                }
                Entity defaultProjectSubsystem = AssociationSemantics.getToOne(project, "defaultSubsystem");
                // If the old subsystem was the project's default, compared by name, the migrated
                // value becomes the field's only default value, and the project's default
                // subsystem is cleared.
                if (!(EntityOperations.equals(defaultProjectSubsystem, null)) && Objects.equals(PrimitiveAssociationSemantics.get(defaultProjectSubsystem, "name", null), oldValueName)) {
                    List<Entity> defaultValues = ListSequence.fromListAndArray(new ArrayList<Entity>(), new Entity[]{correspondingField});
                    ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).setDefaultValues(defaultValues, field);
                    DirectedAssociationSemantics.setToOne(project, "defaultSubsystem", null);
                }
                // The old subsystem is detached from the project after its value has been settled.
                DirectedAssociationSemantics.removeToMany(project, "subsystems", projectSubsystem);
                goon = true;
                entitiesProcessed++;
                // An intermediate commit after each entity saves progress one entity at a time. It
                // needs a current transient session.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        }
    }

    @Override
    public String getNewValueName(String oldValueName) {
        // Any casing of "No Subsystem", such as "NO SUBSYSTEM", maps to the seeded "No subsystem"
        // value. Every other name goes to the inherited mapping.
        return ("No Subsystem".equalsIgnoreCase(oldValueName) ? DEFAULT_SUBSYSTEM : super.getNewValueName(oldValueName));
    }

    @Override
    public boolean checkValue(Entity issue, Entity oldEntity) {
        // The old entity matches only when both it and the issue belong to the same project,
        // compared by entity equality.
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
    }
}
