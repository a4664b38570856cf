/*
 * Moves project-level assignees into the assignee custom field. apply renames any clashing
 * prototype and then installs the field in every project through a session of its own. Next it
 * copies each project's manual assignees and groups into that project's user bundle. After that it
 * moves each issue's assignee link into a field value in batches. Intermediate commits between the
 * steps persist each stage. The order matters: the name is freed before the field is created, and
 * the fields exist before addValues reads their bundles.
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
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAssigneeField extends Refactoring {
  public RefactoringAssigneeField() {
  }

  public void apply(Entity app) {
    renameExistingCustomFieldPrototype();
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    installToProjects();
    addValues();
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // The unit handles up to amount issues that have an assignee and returns how many it
    // processed.
    doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        Iterable<Entity> issues = QueryOperations.query("Issue", new LinkNotNull("assignee"));
        issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
        for (Entity issue : issues) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "prototype"), "CustomFieldPrototype")).setValue(issue, AssociationSemantics.getToOne(issue, "assignee"), AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "prototype"));
          // Clearing the old link removes the issue from the LinkNotNull query, so the next call
          // takes fresh issues without an offset.
          DirectedAssociationSemantics.setToOne(issue, "assignee", null);
        }
        return QueryOperations.getSize(issues);
      }
    });
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }

  private void installToProjects() {
    // The prototype's defaults are marked as accepting an empty value and committed before the
    // caller's session is suspended.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee"))).getPrototype(), "defaults"), "canHaveNullValue", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    TransientStoreSession currentExternal = DnqUtils.getCurrentTransientSession();
    if (currentExternal != null) {
      TransientStoreUtil.suspend(currentExternal);
    }
    try {
      // Project fields are created in their own session; the caller's session is resumed in the
      // outer finally.
      TransientStoreSession session = DnqUtils.beginTransientSession("installToProjects_0", false);
      try {
        for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
          ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true);
        }
      } catch (Throwable e) {
        TransientStoreUtil.abort(e, session);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(session);
      }
    } finally {
      if (currentExternal != null) {
        DnqUtils.resumeTransientSession(currentExternal);
      }
    }
  }

  private void renameExistingCustomFieldPrototype() {
    String fieldNameBase = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName();
    String fieldName = fieldNameBase;
    Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
    // Renames only when a prototype already has the field's name but a different type; a prototype
    // of the same type is kept as it is.
    if (!(EntityOperations.equals(oldPrototype, null)) && notEqual(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(oldPrototype, "CustomFieldPrototype")).getType(oldPrototype), ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getCustomFieldType())) {
      Entity curPrototype = oldPrototype;
      // The loop tries the base name with 2, 3 and so on; if the base name plus 2 and plus 3 both
      // exist, the old prototype is renamed to the base name plus 4.
      int suffix = 2;
      while (!(EntityOperations.equals(curPrototype, null))) {
        fieldName = fieldNameBase + suffix;
        curPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
        suffix++;
      }
      PrimitiveAssociationSemantics.set(oldPrototype, "name", fieldName, String.class);
    }
  }

  private void addValues() {
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      // Each project's field is cast to UserProjectCustomField, and its bundle receives that
      // project's former assignees.
      Entity usersBundle = AssociationSemantics.getToOne(DnqUtils.cast(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, false), "UserProjectCustomField"), "bundle");
      Iterable<Entity> individuals = AssociationSemantics.getToMany(project, "manualAssignees");
      Iterable<Entity> groups = AssociationSemantics.getToMany(project, "assigneeGroups");
      Sequence.fromIterable(individuals).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          DirectedAssociationSemantics.createToMany(usersBundle, "individuals", it);
        }
      });
      Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          DirectedAssociationSemantics.createToMany(usersBundle, "groups", it);
        }
      });
      // After the copy, all three old collections are cleared, including "assignees", which is not
      // copied.
      DirectedAssociationSemantics.clearToMany(project, "assignees");
      DirectedAssociationSemantics.clearToMany(project, "manualAssignees");
      DirectedAssociationSemantics.clearToMany(project, "assigneeGroups");
    }
  }

  private static boolean notEqual(Object o1, Object o2) {
    // Two nulls count as equal, null against a non-null value counts as unequal, and otherwise the
    // first value's equals decides.
    return o1 != null ? !(o1.equals(o2)) : o1 != o2;
  }
}
