/*
 * Migrates one issue attribute, stored as a link from Issue to entities of an old type, into a
 * supplied custom field. apply first renames any prototype that clashes with the new field's name.
 * It then lets the prototype defaults allow null, creates the field in every project and inserts
 * the old entities' names as values, each of those two steps in its own session while the outer
 * one is suspended. Next it walks each old entity and moves the issues linked to it onto the new
 * field in batches. The four configured properties must be set before apply; the name property
 * defaults to name.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSuppliedField extends Refactoring {
    private BaseSuppliedField myNewField;
    /**
     * Name of the Issue link that points to old values; it is both the query key and the link
     * cleared on each migrated issue.
     */
    private String myOldIssueField;
    /**
     * Entity type of the old values; it is also appended to getName, so each configured bean is
     * recorded separately.
     */
    private String myOldEntityType;
    private String myOldEntityNameProperty;

    public RefactoringSuppliedField() {
        setOldEntityNameProperty("name");
    }

    /**
     * Several beans of this class migrate several fields, so each is recorded under its old entity type too.
     */
    @Override
    public String getName() {
        // If no old type is set, string concatenation yields a name ending in .null.
        return super.getName() + "." + getOldEntityType();
    }

    @Override
    public void apply(Entity metaData) {
        renameExistingCustomFieldPrototype();
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Read before installToProjects, which forces this flag to true. The missing-value default
        // is true, so only an explicit false leads to the restore step below.
        boolean canBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", Boolean.class, Boolean.valueOf(true));
        // at first install new field
        installToProjects();
        // fill values list
        addValues();
        // fill values for issues
        Iterable<Entity> oldValues = QueryOperations.queryGetAll(getOldEntityType());
        // The old entities are copied into a list, so the set being walked does not change while
        // issues are rewritten.
        for (final Entity oldValue : Sequence.fromIterable(oldValues).toListSequence()) {
            refactorOldValue(oldValue);
        }
        // restore old behaviour
        if (!(canBeEmpty)) {
            // Restores false on the prototype defaults and on each project's field, fetched with
            // true as during installation.
            PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", Boolean.valueOf(false), Boolean.class);
            for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
                PrimitiveAssociationSemantics.set(getNewField().getProjectField(project, true), "canBeEmpty", Boolean.valueOf(false), Boolean.class);
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }

    protected void refactorOldValue(final Entity oldValue) {
        // The old value's display name is read once, through the configured name property, and
        // reused for every batch of issues.
        final String oldValueName = (String) PrimitiveAssociationSemantics.get(oldValue, this.getOldEntityNameProperty(), String.class, null);
        doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            @Override
            public Integer invoke(Integer amount) {
                // The query is rerun on each call. Because refactorIssue clears the old link,
                // issues already handled no longer match, so a further call gets the next ones.
                Iterable<Entity> issues = QueryOperations.query("Issue", new LinkEqual(RefactoringSuppliedField.this.getOldIssueField(), oldValue));
                issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
                for (final Entity issue : Sequence.fromIterable(issues)) {
                    refactorIssue(issue, oldValueName, oldValue);
                }
                // Returns how many issues this call handled, at most amount; it is zero once no
                // issue links to oldValue.
                return QueryOperations.getSize(issues);
            }
        });
    }

    protected void refactorIssue(Entity issue, String oldValueName, Entity oldValue) {
        // The old link is cleared first, whichever branch follows.
        DirectedAssociationSemantics.setToOne(issue, getOldIssueField(), null);
        // If the new field accepts the old value for this issue, the value is set under its mapped
        // new name; otherwise the field's default is applied.
        if (getNewField().checkValue(issue, oldValue)) {
            getNewField().setValue(issue, getNewField().getNewValueName(oldValueName), true);
        } else {
            getNewField().setDefaultValue(issue);
        }
    }

    /**
     * Removes every entity of the old type, then commits.
     */
    protected void deleteOldEntities() {
        for (final Entity entity : QueryOperations.queryGetAll(getOldEntityType())) {
            EntityOperations.remove(entity);
        }
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    public void installToProjects() {
        // Makes the prototype defaults allow null and commits this before project fields are
        // created; apply restores false afterwards if that was the original setting.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", Boolean.valueOf(true), Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // create the project fields in a separate session, suspending the current one
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        // There may be no current session; only an existing one is suspended and later resumed.
        if (superSession != null) {
            TransientStoreUtil.suspend(superSession);
        }
        try {
            TransientStoreSession session = DnqUtils.beginTransientSession("installToProjects_0", false);
            try {
                for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
                    getNewField().getProjectField(project, true);
                }
            } catch (Throwable ex) {
                // On failure the inner session is aborted with the cause, and a RuntimeException
                // is thrown in its place.
                TransientStoreUtil.abort(ex, session);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(session);
            }
        } finally {
            if (superSession != null) {
                // The outer session is resumed even if the inner work failed, so apply continues
                // in the session it started with.
                DnqUtils.resumeTransientSession(superSession);
            }
        }
    }

    /**
     * If a prototype already carries the new field's name but has a different type, it is renamed
     * to the first free name formed by appending 2, 3 and so on. For example, with Fix and Fix2
     * both taken it becomes Fix3. A prototype of the same type is left alone.
     */
    private void renameExistingCustomFieldPrototype() {
        String fieldNameBase = getNewField().getFieldName();
        String fieldName = fieldNameBase;
        Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
        if (!EntityOperations.equals(oldPrototype, null) && notEquals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(oldPrototype, "CustomFieldPrototype")).getType(oldPrototype), getNewField().getCustomFieldType())) {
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

    protected void addValues() {
        // insert the values in a separate session, suspending the current one
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        if (superSession != null) {
            TransientStoreUtil.suspend(superSession);
        }
        try {
            // The values are inserted in a fresh session, following the same suspend and resume
            // pattern as installToProjects.
            TransientStoreSession session = DnqUtils.beginTransientSession("addValues_0", false);
            try {
                Iterable<Entity> oldValues = QueryOperations.queryGetAll(getOldEntityType());
                // The old entities are passed as a list together with the property that holds
                // their names.
                getNewField().insertMissingValues(getOldEntityNameProperty(), Sequence.fromIterable(oldValues).toListSequence());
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
    }

    public BaseSuppliedField getNewField() {
        return myNewField;
    }

    public void setNewField(BaseSuppliedField value) {
        myNewField = value;
    }

    public String getOldIssueField() {
        return myOldIssueField;
    }

    public void setOldIssueField(String value) {
        myOldIssueField = value;
    }

    public String getOldEntityType() {
        return myOldEntityType;
    }

    public void setOldEntityType(String value) {
        myOldEntityType = value;
    }

    public String getOldEntityNameProperty() {
        return myOldEntityNameProperty;
    }

    public void setOldEntityNameProperty(String value) {
        myOldEntityNameProperty = value;
    }

    private static boolean notEquals(Object first, Object second) {
        // Null-safe inequality: two nulls count as equal, and null against non-null as unequal.
        return first != null ? !first.equals(second) : first != second;
    }

}
