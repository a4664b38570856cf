/*
 * Migrates the affected-versions and fix-versions links of issues, which point to Version
 * entities, into two supplied custom fields obtained as beans. Both fields are installed in every
 * project, and the Version names are inserted as values in a separate session. Issues that have
 * either link are then moved in batches. Finally the projects' version links are cleared, all
 * Version entities are deleted in batches, and the refactoring is recorded as applied, with
 * commits between the steps.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringVersionsSuppliedFields extends Refactoring {

    /**
     * Names of the two Issue to-many links being migrated; each is cleared once its values have
     * been moved.
     */
    private static final String AFFECTS_VERSION_LINK_NAME = "affectsVersions";
    private static final String FIX_VERSION_LINK_NAME = "fixVersions";

    public RefactoringVersionsSuppliedFields() {
    }

    @Override
    public void apply(Entity metaData) {
        // Both fields are installed, each with its own prototype rename check, before any values
        // are inserted.
        insatallToProjects((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions"));
        insatallToProjects((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions"));

        Iterable<Entity> oldEntities = QueryOperations.queryGetAll("Version");
        // The Version entities are copied into a list in the current session and handed to the
        // insert below.
        oldEntities = Sequence.fromIterable(oldEntities).toListSequence();
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        // insert the values in a separate session, suspending the current one
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        if (superSession != null) {
            TransientStoreUtil.suspend(superSession);
        }
        try {
            TransientStoreSession session = DnqUtils.beginTransientSession("apply_0", false);
            // Only the affected-versions field inserts the Version names here.
            try {
                ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).insertMissingValues("name", oldEntities);
            } catch (Throwable ex) {
                TransientStoreUtil.abort(ex, session);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(session);
            }
        } finally {
            if (superSession != null) {
                DnqUtils.resumeTransientSession(superSession);
            }
        }

        doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            @Override
            public Integer invoke(Integer amount) {
                // Matches issues that have either old link set. processField clears both links on
                // each issue it handles, so rerunning the query yields the next batch.
                Iterable<Entity> issues = QueryOperations.query("Issue", new Or(new LinkNotNull(AFFECTS_VERSION_LINK_NAME), new LinkNotNull(FIX_VERSION_LINK_NAME)));
                issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
                for (Entity issue : Sequence.fromIterable(issues)) {
                    processField(issue, ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")), AFFECTS_VERSION_LINK_NAME);
                    processField(issue, ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")), FIX_VERSION_LINK_NAME);
                }
                // Reports how many issues this call handled, at most amount.
                return QueryOperations.getSize(issues);
            }
        });

        DnqUtils.getCurrentTransientSession().intermediateCommit();

        // Project version links are dropped only after all issues are migrated, so no issue or
        // project link remains when the Version entities are removed.
        for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
            DirectedAssociationSemantics.clearToMany(project, "versions");
        }

        DnqUtils.getCurrentTransientSession().intermediateCommit();

        doUnit("Deleted %d versions", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            @Override
            public Integer invoke(Integer amount) {
                // Each call removes up to amount Versions taken from a fresh query; the removed
                // ones drop out of the next query.
                Iterable<Entity> old = QueryOperations.queryGetAll("Version");
                old = Sequence.fromIterable(QueryOperations.take(old, amount)).toListSequence();
                for (final Entity entity : Sequence.fromIterable(old)) {
                    EntityOperations.remove(entity);
                }
                return QueryOperations.getSize(old);
            }
        });

        DnqUtils.getCurrentTransientSession().intermediateCommit();

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
        // The applied mark is committed in its own step.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    /**
     * Rebuilds one issue's value list for the new field from an old link. Each linked Version
     * accepted by checkValue is turned, by name, into a value of the issue's project field. That
     * list then replaces the issue's values through the prototype, and the old link is cleared.
     * For example, fixVersions of 1.0 and 2.0 with only 1.0 accepted leaves one value; if none is
     * accepted, the list is empty.
     */
    private void processField(Entity issue, IssueVersionsSuppliedField suppliedField, String linkName) {
        Iterable<Entity> oldValues = AssociationSemantics.getToMany(issue, linkName);
        List<Object> newValues = ListSequence.fromList(new ArrayList<Object>());

        // The project field is fetched with true, as during installation.
        Entity projectField = suppliedField.getProjectField(AssociationSemantics.getToOne(issue, "project"), true);
        for (Entity value : oldValues) {
            if (suppliedField.checkValue(issue, value)) {
                String valueName = (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
                ListSequence.fromList(newValues).addElement(suppliedField.createValueFromString(projectField, valueName, true));
            }
        }
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "CustomFieldPrototype")).
                setValues(issue, newValues, AssociationSemantics.getToOne(projectField, "prototype"));

        // Cleared last, after the new values are set; without this step the issue would keep
        // matching the batch query.
        DirectedAssociationSemantics.clearToMany(issue, linkName);
    }

    /**
     * Renames any clashing prototype and commits, then creates this field for every project in a
     * new session while the current one, if any, is suspended.
     */
    private void insatallToProjects(final IssueVersionsSuppliedField sField) {
        renameExistingCustomFieldPrototype(sField);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // create the project fields in a separate session, suspending the current one
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        if (superSession != null) {
            TransientStoreUtil.suspend(superSession);
        }
        try {
            TransientStoreSession session = DnqUtils.beginTransientSession("insatallToProjects_0", false);
            try {
                for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
                    sField.getProjectField(project, true);
                }
            } catch (Throwable ex) {
                // On failure the inner session is aborted with the cause, and a RuntimeException
                // is thrown instead.
                TransientStoreUtil.abort(ex, session);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(session);
            }
        } finally {
            // The outer session is resumed even if the inner work failed.
            if (superSession != null) {
                DnqUtils.resumeTransientSession(superSession);
            }
        }
    }

    /**
     * A prototype that already has the field's name but another type is renamed to the base name
     * plus the first free number from 2 upward; for example, with base and base2 taken it becomes
     * base3. A prototype of the same type is kept.
     */
    private void renameExistingCustomFieldPrototype(IssueVersionsSuppliedField sField) {
        String fieldNameBase = sField.getFieldName();
        String fieldName = fieldNameBase;
        Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
        if (!EntityOperations.equals(oldPrototype, null) && notEquals(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(oldPrototype, "CustomFieldPrototype")).getType(oldPrototype), sField.getCustomFieldType())) {
            Entity curPrototype = oldPrototype;
            int suffix = 2;
            while (!EntityOperations.equals(curPrototype, null)) {
                fieldName = fieldNameBase + suffix;
                curPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
                ++suffix;
            }
            PrimitiveAssociationSemantics.set(oldPrototype, "name", fieldName, String.class);
        }
    }

    /**
     * Null-safe inequality used for the type comparison: two nulls count as equal.
     */
    private static boolean notEquals(Object first, Object second) {
        return first != null ? !first.equals(second) : first != second;
    }

}
