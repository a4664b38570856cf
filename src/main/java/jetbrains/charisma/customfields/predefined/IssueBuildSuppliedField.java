/*
 * Supplies the predefined build field as a single-build custom field backed by one shared bundle
 * named "Builds", with "Next Build" as the empty text, no default value, and null values allowed.
 * getFieldBundle finds that bundle by name or creates it once in a separate session that it
 * commits. insertMissingValues moves old per-project build entities into each project's field
 * bundle in batches, unlinking each old build from its project and committing after each one.
 * checkValue accepts an old value only when its project equals the issue's project.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.complex.build.BuildImpl;
import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.customfields.complex.build.SingleBuildFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBuildSuppliedField extends BaseBundleSuppliedField {

    private static final String EMPTY_FIELD_TEXT = "Next Build";
    /**
     * The shared bundle is both found and created under this exact name, so changing it would make
     * getFieldBundle create a second bundle.
     */
    private static final String BUNDLE_NAME = "Builds";


    protected CustomFieldType getCustomFieldType() {
        return (SingleBuildFieldType) ServiceLocator.getBean("singleBuildFieldType");
    }

    protected Entity createValue(String valueName, Entity bundle) {
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(valueName, bundle);
    }


    public String getDefaultValueName() {
        return null;
    }


    public Entity getFieldBundle() {
        // Fast path without locking: a bundle that already exists is returned straight from the
        // caller's session.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
        if (EntityOperations.equals(bundle, null)) {
            // The lock on this instance stops two threads from creating the bundle together, and
            // the query is repeated inside it because another thread may have created the bundle
            // while this one waited.
            synchronized (this) {
                // create the bundle in a separate session, suspending the current one
                final TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
                if (superSession != null) {
                    TransientStoreUtil.suspend(superSession);
                }
                try {
                    final TransientStoreSession transientSession = DnqUtils.beginTransientSession("getFieldBundle_0", false);
                    try {
                        // The lookup runs again inside the new session, so a bundle committed
                        // meanwhile by another session is found and not created twice.
                        bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle, null)) {
                            bundle = BuildsBundleImpl.constructor(BUNDLE_NAME);
                        }
                    } catch (Throwable t) {
                        // Going by the exception message, abort itself is meant to throw; the
                        // throw after it keeps the catch block from falling through.
                        TransientStoreUtil.abort(t, transientSession);
                        throw new RuntimeException("Actual throws is inside about.");
                    } finally {
                        TransientStoreUtil.commit(transientSession);
                    }
                } finally {
                    if (superSession != null) {
                        // The caller's session is resumed in a finally block, so the caller is
                        // back in its own session whether the creation succeeded or failed.
                        DnqUtils.resumeTransientSession(superSession);
                    }
                }
            }
        }
        return bundle;
    }

    protected boolean canHaveNullValue() {
        return true;
    }


    public String getEmptyFieldText() {
        return EMPTY_FIELD_TEXT;
    }

    public byte getAttachBundlePolicy() {
        // Every project field of this type gets attach policy 1, where the assignee defaults use
        // 2.
        return 1;
    }


    public void insertMissingValues(final String oldEntityNameProperty, final Iterable<Entity> oldValues) {
        boolean goon = true;
        int entitiesProcessed = 0;
        // Each pass takes at most 1000 old values, starting after the entitiesProcessed already
        // handled. With 2500 values, the passes cover 0 to 999, 1000 to 1999 and 2000 to 2499. A
        // fourth pass finds none, leaves goon false and ends the loop.
        while (goon) {
            goon = false;

            final Iterable<Entity> oldBuilds = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitiesProcessed), 1000)).toListSequence();

            for (Entity oldBuild : oldBuilds) {
                Entity p = AssociationSemantics.getToOne(oldBuild, "project");
                // Called with create true, so a project that lacks the field gets one here before
                // its builds are moved into it.
                final Entity field = DnqUtils.cast(getProjectField(p, true), "BundleProjectCustomField");
                final String oldValueName = (String) PrimitiveAssociationSemantics.get(oldBuild, oldEntityNameProperty, String.class, null);
                final String newValueName = getNewValueName(oldValueName);

                // Matches by name among the children of this project's field bundle, so a build
                // that is already there is not added a second time.
                Entity correspondingField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"),"children")), "Field", new PropertyEqual("name", newValueName)));
                if (EntityOperations.equals(correspondingField, null)) {

                    // The ordinal is unboxed straight away, so each old build is expected to carry
                    // one; the new build keeps the old ordinal and name in the project's builds
                    // bundle.
                    final Entity newBuild = BuildImpl.constructor(((Integer) PrimitiveAssociationSemantics.get(oldBuild, "ordinal", Integer.class, null)).intValue(), newValueName, DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "BuildsBundle"));
                    PrimitiveAssociationSemantics.set(newBuild, "assembleDate", (Long) PrimitiveAssociationSemantics.get(oldBuild, "assembleDate", null));
                }

                // The old build is unlinked from its project whether a new build was created or a
                // matching one already existed.
                DirectedAssociationSemantics.removeToMany(p, "builds", oldBuild);

                goon = true;
                entitiesProcessed++;

                // A commit after every build keeps each step's work saved as the migration goes,
                // instead of holding all batches in one pending change set.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        }
    }

    @Override
    public boolean checkValue(Entity issue, Entity oldEntity) {
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
    }
}
