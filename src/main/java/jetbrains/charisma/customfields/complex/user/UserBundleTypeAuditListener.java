/*
 * Writes security-log audit entries when user bundles, user custom field defaults and per-project
 * user field settings are created, updated or removed. Each factory returns an EntityAdapter whose
 * sync callbacks build a text message and pass it to SecurityLog.info. Update callbacks ask
 * EntityOperations.hasChanges on the old entity which links or properties changed, and log one
 * message for each changed item, reading the new values from the current entity. User and group
 * lists are rendered through buildUsersRepresentation and buildGroupsRepresentation, which share
 * one bracketed, comma-joined formatter.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserBundleTypeAuditListener {
    /**
     * Bundle listener: on creation it logs the name together with the individual users and the
     * groups, on update it writes one message per changed set or name, and on removal it logs the
     * name.
     */
    public static EntityAdapter<Entity> createUsersBundleListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                StringBuilder builder = new StringBuilder();
                builder.append("user bundle with name: ").
                        append(((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)));
                builder.append("created with individual users ");
                // Wrapping the link as a "User"-typed iterable lets the formatter cast each
                // element to User and read its login.
                builder.append(UserBundleTypeAuditListener.buildUsersRepresentation(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(added, "individuals"))));
                builder.append(" and groups ");
                builder.append(UserBundleTypeAuditListener.buildGroupsRepresentation(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(added, "groups"))));
                SecurityLog.info(builder.toString());
                // The super call comes after logging, so the base adapter behaviour is kept
                // unchanged.
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                // Changes are checked on old, the TransientEntity of this transaction. The three
                // checks are independent, so a single update that touches both individuals and
                // name yields two log lines.
                if (EntityOperations.hasChanges(((TransientEntity) old), "individuals")) {
                    // The bundle name is read from old, so if the name also changed in this update
                    // the message uses the previous name.
                    SecurityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " individual users changed. New value: " + UserBundleTypeAuditListener.buildUsersRepresentation(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(current, "individuals"))));
                }
                if (EntityOperations.hasChanges(((TransientEntity) old), "groups")) {
                    SecurityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " groups changed. New value: " + UserBundleTypeAuditListener.buildGroupsRepresentation(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(current, "groups"))));
                }
                if (EntityOperations.hasChanges(((TransientEntity) old), "name")) {
                    // Logs both sides of the rename, for example old "Devs" and current
                    // "Developers" give "bundle name Devs changed to Developers".
                    SecurityLog.info("bundle name " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " changed to " + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null));
                }
                super.updatedSync(old, current);
            }

            @Override
            public void removedSyncBeforeFlush(Entity removed) {
                SecurityLog.info("bundle with name " + (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "removed.");
                super.removedSyncBeforeFlush(removed);
            }
        };

    }

    /**
     * Listener for field-defaults entities. Creation logs three messages (bundle policy, default
     * values, empty-field text), while an update logs only those whose underlying properties
     * changed.
     */
    public static EntityAdapter<Entity> createBundleFieldDefaultsAuditListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                SecurityLog.info(buildBundleMessage(added));
                SecurityLog.info(buildDefaultsMessage(added));
                SecurityLog.info(buildEmptyFieldTextMessage(added));
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                // One message covers both the policy and the bundle link, so a change to either
                // rebuilds it from current.
                if (EntityOperations.hasChanges(((TransientEntity) old), "attachBundlePolicy") || EntityOperations.hasChanges(((TransientEntity) old), "bundle")) {
                    SecurityLog.info(buildBundleMessage(current));
                }
                if (EntityOperations.hasChanges(((TransientEntity) old), "defaultValues")) {
                    SecurityLog.info(buildDefaultsMessage(current));
                }
                if (EntityOperations.hasChanges(((TransientEntity) old), "nullValueText")) {
                    SecurityLog.info(buildEmptyFieldTextMessage(current));
                }
                super.updatedSync(old, current);
            }

            @Override
            public void removedSyncBeforeFlush(Entity removed) {
                // Reads the prototype link and its name through getOldValue, so the message
                // reports them as they stood before this transaction's changes.
                SecurityLog.info("defaults are being cleaned for field with name: " + (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) AssociationSemantics.getOldValue(((TransientEntity) removed), "prototype")), "name", String.class, null));
            }

            @Override
            public void removedSync(Entity removed) {
                // Runs after the removal callback above and reads no entity data, so only a fixed
                // text is logged.
                SecurityLog.info("defaults are cleaned");
            }


            // The policy is read with a fallback of 0, so an unset value prints "As is". When the
            // policy is 2 the message ends there and names no default bundle; otherwise the bundle
            // name is appended.
            private String buildBundleMessage(Entity defaults) {
                StringBuilder builder = new StringBuilder();
                builder.append("for field ");
                builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null));
                builder.append(" attach bundle policy is set to ");
                // policy 2 = one per project, 0 = as is, otherwise clone
                if (((Byte) PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, (byte) 0)).byteValue() == 2) {
                    builder.append("One per project.");
                } else {
                    builder.append(((Byte) PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, (byte) 0)).byteValue() == 0 ? "As is" : "Clone");
                    builder.append(" ]. Default bundle is set to ");
                    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null));
                    builder.append(".");
                }
                return builder.toString();
            }

            private String buildDefaultsMessage(Entity defaults) {
                StringBuilder builder = new StringBuilder();
                builder.append("for field ");
                builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null));
                builder.append(" default values are set to ");
                // Default users are sorted by the element-order property of the defaultValues
                // list, so the log shows them in their stored list order, for example
                // "[alice,bob]".
                builder.append(UserBundleTypeAuditListener.buildUsersRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(defaults, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))));
                builder.append(".");
                return builder.toString();
            }

            private String buildEmptyFieldTextMessage(Entity defaults) {
                StringBuilder builder = new StringBuilder();
                builder.append("for field ");
                builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null));
                builder.append(" default empty field text is set to ");
                // A null text is appended by StringBuilder as the word "null".
                builder.append((String) PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null));
                builder.append(".");
                return builder.toString();
            }

        };
    }

    /**
     * Listener for per-project user fields. Creation logs the bundle, the field name with its id,
     * the project and the default users; an update logs only when defaultUsers changed.
     */
    public static EntityAdapter<Entity> createUserProjectCFListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                StringBuilder builder = new StringBuilder();
                // The field name comes from CustomFieldPrototypeImpl.getNameWithId on the
                // persistent-class instance of the prototype. "<undefined>" is passed as the
                // fallback for the project name, and default users keep their stored list order.
                builder.append("bundle ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "bundle"), "name", String.class, null)).append(" set to field ").append(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(added, "prototype"))).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, "<undefined>")).append(" with default value(s) ").append(UserBundleTypeAuditListener.buildUsersRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(added, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
                SecurityLog.info(builder.toString());
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                if (EntityOperations.hasChanges(((TransientEntity) old), "defaultUsers")) {
                    StringBuilder builder = new StringBuilder();
                    // Rebuilds the same field, project and sorted-users text as on creation,
                    // reading everything from current.
                    builder.append("changed default values for field ").append(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(current, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(current, "prototype"))).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "project"), "name", String.class, "<undefined>")).append(". New default values: ").append(UserBundleTypeAuditListener.buildUsersRepresentation(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(current, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
                    SecurityLog.info(builder.toString());
                }
                super.updatedSync(old, current);
            }
        };
    }


    /**
     * Passes "All Users" as the fallback value for a group whose name is not set.
     */
    public static String buildGroupsRepresentation(Iterable<Entity> groups) {
        return buildEntitiesRepresentation(groups, new _FunctionTypes._return_P1_E0<String, Entity>() {
            @Override
            public String invoke(Entity group) {
                return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(group, "UserGroup"), "name", String.class, "All Users");
            }
        });

    }

    /**
     * Passes "<no user>" as the fallback value for a user whose login is not set.
     */
    public static String buildUsersRepresentation(Iterable<Entity> users) {
        return buildEntitiesRepresentation(users, new _FunctionTypes._return_P1_E0<String, Entity>() {
            @Override
            public String invoke(Entity user) {
                return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(user, "User"), "login", String.class, "<no user>");
            }
        });

    }

    /**
     * Joins the namer's output for each entity with commas inside square brackets, with no spaces.
     * For example, logins "ann" and "bob" give "[ann,bob]", and an empty iterable gives "[]".
     */
    private static String buildEntitiesRepresentation(Iterable<Entity> entities, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> namer) {
        StringBuilder builder = new StringBuilder();
        // The flag puts a comma before every element except the first, so there is no leading or
        // trailing comma.
        boolean isNotFirst = false;
        builder.append("[");
        for (Entity entity : Sequence.fromIterable(entities)) {
            if (isNotFirst) {
                builder.append(",");
            } else {
                isNotFirst = true;
            }
            builder.append(namer.invoke(entity));
        }
        builder.append("]");
        return builder.toString();
    }
}
