/*
 * Writes audit messages to SecurityLog when bundle-related entities change: project bundle fields,
 * bundles themselves, and per-field bundle defaults. Each static factory builds a new
 * EntityAdapter whose callbacks compose a text message from the entity's links and properties, and
 * most callbacks then pass the event on to the superclass. Update callbacks test
 * EntityOperations.hasChanges on the old entity, so a message is written only for the specific
 * links or properties that changed. Lists of values are rendered by the shared
 * buildValuesRepresentation helper.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleTypeAuditListener {

  /**
   * The private constructor prevents instances; callers use only the static factories.
   */
  private BundleTypeAuditListener() {
  }

  /**
   * Joins each entity's "name" property with commas inside brackets, e.g. names A and B give
   * "[A,B]" and an empty iterable gives "[]"; a null name is appended by StringBuilder as the text
   * null.
   */
  private static String buildValuesRepresentation(Iterable<Entity> values) {
    final StringBuilder bf = new StringBuilder("[");
    boolean first = true;
    for (Entity val : Sequence.fromIterable(values)) {
      if (!first) {
        bf.append(",");
      }
      bf.append(PrimitiveAssociationSemantics.get(val, "name", String.class, null));
      first = false;
    }

    return bf.append("]").toString();
  }

  /**
   * Registered for BundleProjectCustomField entities.
   */
  public static EntityAdapter<Entity> createFieldProjectCFListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity addedEntity) {
        final StringBuilder sb = new StringBuilder();
        // The field is named via CustomFieldPrototypeImpl.getNameWithId, and a missing project
        // name falls back to "<undefined>"; default values are sorted by the internal
        // element-order property so they appear in stored order.
        sb.append("bundle ").append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(addedEntity, "bundle"), "name", String.class, null)).append(" set to field ").append(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(addedEntity, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(addedEntity, "prototype"))).append(" in project ").append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(addedEntity, "project"), "name", String.class, "<undefined>")).append(" with default value(s) ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(addedEntity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))));
        SecurityLog.info(sb.toString());
        super.addedSync(addedEntity);
      }

      @Override
      public void updatedSync(Entity oldEntity, Entity currentEntity) {
        // The field and project are read from the old entity but the values from the current
        // entity, so the log shows the new defaults.
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "defaultValues")) {
          final StringBuilder sb = new StringBuilder();
          sb.append("changed default values for field ").append(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(oldEntity, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(oldEntity, "prototype"))).append(" in project ").append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(oldEntity, "project"), "name", String.class, "<undefined>")).append(". New default values: ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(currentEntity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))));
          SecurityLog.info(sb.toString());
        }
        super.updatedSync(oldEntity, currentEntity);
      }
    };
  }

  /**
   * Registered for FieldBundle entities.
   */
  public static EntityAdapter<Entity> createFieldBundleListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity addedEntity) {
        // The bundle's values are listed in the order returned by FieldBundleImpl.getSorted.
        SecurityLog.info("Bundle with name: " + PrimitiveAssociationSemantics.get(addedEntity, "name", String.class, null) + " created with fields " + BundleTypeAuditListener.buildValuesRepresentation(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(addedEntity, "FieldBundle")).getSorted(addedEntity)));
        super.addedSync(addedEntity);
      }

      @Override
      public void updatedSync(Entity oldEntity, Entity currentEntity) {
        // Added children are listed by name while removed ones are only counted, e.g. "Added: [x].
        // Removed: 2 items."
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "children")) {
          SecurityLog.info("Bundle " + PrimitiveAssociationSemantics.get(oldEntity, "name", String.class, null) + " values changed. Added: " + BundleTypeAuditListener.buildValuesRepresentation(AssociationSemantics.<Entity>getAddedLinks((TransientEntity) oldEntity, "children")) + ". Removed: " + QueryOperations.getSize(AssociationSemantics.<Entity>getRemovedLinks((TransientEntity) oldEntity, "children")) + " items.");
        }
        // This check is independent of the children check, so one update can write two messages.
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "name")) {
          // The old name comes from oldEntity and the new one from currentEntity.
          SecurityLog.info("Bundle name " + PrimitiveAssociationSemantics.get(oldEntity, "name", String.class, null) + " changed to " + PrimitiveAssociationSemantics.get(currentEntity, "name", String.class, null));
        }
        super.updatedSync(oldEntity, currentEntity);
      }

      @Override
      public void removedSyncBeforeFlush(Entity removedEntity) {
        SecurityLog.info("Bundle with name: " + PrimitiveAssociationSemantics.get(removedEntity, "name", String.class, null) + " removed");
        super.removedSyncBeforeFlush(removedEntity);
      }
    };
  }

  /**
   * Registered for BundleCustomFieldDefaults entities.
   */
  public static EntityAdapter<Entity> createBundleFieldDefaultsAuditListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity addedEntity) {
        // Creation writes three separate log entries: policy and bundle, default values, and
        // empty-field text.
        SecurityLog.info(buildBundleMessage(addedEntity));
        SecurityLog.info(buildDefaultsMessage(addedEntity));
        SecurityLog.info(buildEmptyFieldTextMessage(addedEntity));
        super.addedSync(addedEntity);
      }

      @Override
      public void updatedSync(Entity oldEntity, Entity currentEntity) {
        // A change to either the policy or the bundle rewrites the whole bundle message from the
        // current entity.
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "attachBundlePolicy") || EntityOperations.hasChanges((TransientEntity) oldEntity, "bundle")) {
          SecurityLog.info(buildBundleMessage(currentEntity));
        }
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "defaultValues")) {
          SecurityLog.info(buildDefaultsMessage(currentEntity));
        }
        if (EntityOperations.hasChanges((TransientEntity) oldEntity, "nullValueText")) {
          SecurityLog.info(buildEmptyFieldTextMessage(currentEntity));
        }
        super.updatedSync(oldEntity, currentEntity);
      }

      @Override
      public void removedSyncBeforeFlush(Entity removedEntity) {
        // Reads the prototype's previous name through getOldValue instead of its current value.
        SecurityLog.info("defaults are being cleaned for field with name " + PrimitiveAssociationSemantics.getOldValue((TransientEntity) AssociationSemantics.getToOne(removedEntity, "prototype"), "name", String.class, null));
      }

      @Override
      public void removedSync(Entity removedEntity) {
        SecurityLog.info("defaults are cleaned");
      }

      // Policy byte 2 gives "One per project." with no default bundle; 0 gives "As is" and any
      // other value gives "Clone", each followed by the default bundle name. An unset policy reads
      // as 0.
      private String buildBundleMessage(Entity defaults) {
        final StringBuilder sb = new StringBuilder("for field ");
        sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" attach bundle policy is set to ");
        if (PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, (byte) 0) == (byte) 2) {
          sb.append("One per project.");
        } else {
          sb.append(PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, (byte) 0) == (byte) 0 ? "As is" : "Clone");
          sb.append(" ]. Default bundle is set to ").append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null)).append(".");
        }
        return sb.toString();
      }

      private String buildDefaultsMessage(Entity defaults) {
        final StringBuilder sb = new StringBuilder("for field ");
        // Values are sorted by this entity type's own element-order property, not the one used for
        // project fields.
        sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" default values are set to ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(defaults, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))).append(".");
        return sb.toString();
      }

      private String buildEmptyFieldTextMessage(Entity defaults) {
        final StringBuilder sb = new StringBuilder("for field ");
        sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" default empty field text is set to ").append(PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null)).append(".");
        return sb.toString();
      }
    };
  }
}
