/*
 * Migrates the four legacy bundle-based project custom field types, and the four legacy custom
 * field defaults types, to one generic bundle field type and one generic defaults type, then
 * deletes the legacy entity types. apply registers stub metadata for every legacy type name,
 * rewrites the project fields and then the defaults, and commits the session. Only after that
 * commit does it restore the metadata snapshot taken before the stubs were added, delete the
 * legacy types from the store, and record the refactoring as applied. The snapshot in oldMetadata
 * is shared state between addFakeMetadata and removeFakeMetadata, so the two must be called as a
 * pair in that order.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityMetaDataImpl;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomFieldsGeneralizing extends Refactoring {
    // common entity types
    private static final Map<String, String> PROJECT_CUSTOM_FIELDS = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), "EnumProjectCustomField", "BuildProjectCustomField", "StateProjectCustomField", "VersionProjectCustomField").withValues("bundle", "buildBundle", "stateBundle", "versionsBundle");
    /**
     * PROJECT_CUSTOM_FIELDS above maps each legacy field type to the name of the link that holds
     * its bundle, for example "StateProjectCustomField" to "stateBundle". These defaults type
     * names have no such link name because every one of them is read through the same "bundle"
     * link.
     */
    private static final String[] CUSTOM_FIELD_DEFAULTS = {"BuildFieldDefaults", "StateFieldDefaults", "EnumFieldDefaults", "VersionProjectFieldDefaults"};

    protected static Log log = LogFactory.getLog(RefactoringCustomFieldsGeneralizing.class);

    /**
     * Holds the model metadata as it was before the stubs were added. It stays null until
     * addFakeMetadata runs.
     */
    private List<EntityMetaData> oldMetadata = null;

    @Override
    public void apply(Entity entity) {
        // register stub metadata for the legacy types while they are migrated
        addFakeMetadata(SetSequence.fromSet(MapSequence.fromMap(PROJECT_CUSTOM_FIELDS).keySet()).concat(Sequence.fromIterable(Sequence.fromArray(CUSTOM_FIELD_DEFAULTS))));

        if (log.isInfoEnabled()) log.info("RCFG: Replacing ProjectCustomFields");
        replaceExistingProjectFields();

        if (log.isInfoEnabled()) log.info("RCFG: Replacing CustomFieldDefaults");
        replaceCustomFieldDefaults();

        // Commits while the stub types are still registered. The metadata is restored only after
        // this, and the legacy types are deleted last.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        removeFakeMetadata();

        if (log.isInfoEnabled()) log.info("RCFG: Removing legacy CF Entity Types");
        removeLegacyEntityTypes(SetSequence.fromSet(MapSequence.fromMap(PROJECT_CUSTOM_FIELDS).keySet()).concat(Sequence.fromIterable(Sequence.fromArray(CUSTOM_FIELD_DEFAULTS))));

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
    }

    /**
     * The link that holds the bundle differs per legacy type, so it is looked up from the map
     * value on each pass of the loop.
     */
    private void replaceExistingProjectFields() {
        // iterate by field types
        for (IMapping<String, String> entry : MapSequence.fromMap(PROJECT_CUSTOM_FIELDS)) {

            Iterable<Entity> fields = QueryOperations.queryGetAll(entry.key());
            // The query result is copied into a list first, so the loop walks a fixed set of
            // entities while it deletes each one.
            for (Entity field : Sequence.fromIterable(fields).toListSequence()) {
                // create new BundleProjectCustomField

                Entity project = DnqUtils.cast(AssociationSemantics.getToOne(field, "project"), "Project");
                Entity prototype = DnqUtils.cast(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype");

                // disconnect old field from prototype and project
                DirectedAssociationSemantics.removeToMany(prototype, "instances", field);
                // The old field is taken out of the prototype's instances and the project's fields
                // before its replacement is built from the same project and prototype.
                AggregationAssociationSemantics.removeOneToMany(project, "fields", "project", field);

                Entity bundleProjectCustomField = BundleProjectCustomFieldImpl.constructor(project, prototype);
                // attach old bundle to new field
                DirectedAssociationSemantics.setToOne(bundleProjectCustomField, "bundle", DnqUtils.cast(AssociationSemantics.getToOne(field, entry.value()), "FieldBundle"));

                // Copies the old null text. If that text was null, the value read back on the next
                // line is null, so a text generated from the prototype is stored instead.
                PrimitiveAssociationSemantics.set(bundleProjectCustomField, "nullValueText", (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null), String.class);
                if ((String) PrimitiveAssociationSemantics.get(bundleProjectCustomField, "nullValueText", String.class, null) == null) {
                    PrimitiveAssociationSemantics.set(bundleProjectCustomField, "nullValueText", ProjectCustomFieldImpl.generateEmptyFieldText(prototype), String.class);
                }

                // The ordinal is copied as is, including null.
                PrimitiveAssociationSemantics.set(bundleProjectCustomField, "ordinal", (Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null), Integer.class);

                // drop the old field
                field.delete();
            }
        }
    }

    /**
     * Each old defaults entity is rebuilt on its own bundle and hung under the same parent
     * prototype. The old entity is then removed through the store's refactoring delete rather than
     * through Entity.delete.
     */
    private void replaceCustomFieldDefaults() {
        // process defaults themselves
        for (String CUSTOM_FIELD_DEFAULT : CUSTOM_FIELD_DEFAULTS) {

            Iterable<Entity> defaults = QueryOperations.queryGetAll(CUSTOM_FIELD_DEFAULT);
            for (Entity oldDefaults : Sequence.fromIterable(defaults).toListSequence()) {
                // create new defaults instance
                Entity bundleDefaults = BundleCustomFieldDefaultsImpl.constructor(DnqUtils.cast(AssociationSemantics.getToOne(oldDefaults, "bundle"), "FieldBundle"));
                // A missing attachBundlePolicy is copied as 0.
                PrimitiveAssociationSemantics.set(bundleDefaults, "attachBundlePolicy", (Byte) PrimitiveAssociationSemantics.get(oldDefaults, "attachBundlePolicy", Byte.class, new Byte((byte) 0)), Byte.class);

                // re-create association
                Entity prototype = DnqUtils.cast(AggregationAssociationSemantics.getParent(oldDefaults), "CustomFieldPrototype");
                AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", bundleDefaults);

                // drop obsolete defaults
                ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(oldDefaults);
            }
        }
    }

    private void addFakeMetadata(Iterable<String> types) {
        // The snapshot is taken before any stub is added, so it excludes them.
        oldMetadata = Sequence.fromIterable(((ModelMetaDataImpl) (ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntitiesMetaData()).toListSequence();
        for (String type : Sequence.fromIterable(types)) {
            ((ModelMetaDataImpl) (ModelMetaData) ServiceLocator.getBean("modelMetaData")).addEntityMetaData(new RefactoringCustomFieldsGeneralizing.StubEntityMetadata(type));
        }
    }

    /**
     * Replaces the whole metadata set with the snapshot. This drops the stubs and anything else
     * added since addFakeMetadata.
     */
    private void removeFakeMetadata() {
        ((ModelMetaDataImpl) (ModelMetaData) ServiceLocator.getBean("modelMetaData")).setEntityMetaDatas(SetSequence.fromSetWithValues(new HashSet<EntityMetaData>(), oldMetadata));
    }

    private void removeLegacyEntityTypes(Iterable<String> types) {
        for (String type : Sequence.fromIterable(types)) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring(type);
        }
    }

    /**
     * Metadata that carries nothing but a type name.
     */
    private static class StubEntityMetadata extends EntityMetaDataImpl {
        public StubEntityMetadata(String type) {
            this.setType(type);
        }
    }
}
