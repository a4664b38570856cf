/*
 * Reads and changes an issue's assignee and a project's set of possible assignees, all through the
 * project's assignee custom field obtained from the "issueAssignee" bean. The first three methods
 * take an issue and reach the field through its project; the rest take the project directly.
 * Values are read and written through the field's prototype, while the allowed users and groups
 * live in the field's bundle. When the project's field is not a UserProjectCustomField,
 * getAssignee yields null, setAssignee and the add methods do nothing, and the bundle getters
 * return empty typed sequences.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.LinkedListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAssigneeService {
  public IssueAssigneeService() {
  }

  public static Entity getAssignee(Entity _this) {
    // Passing false means reading never creates the project field; the result is the first stored
    // value of the field for this issue, cast to User.
    Entity assigneeField = ((IssueAssigneeSuppliedField)ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    return (DnqUtils._instanceOf(assigneeField, "UserProjectCustomField") ? DnqUtils.<Entity>cast(Sequence.fromIterable(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(assigneeField, "prototype"), "CustomFieldPrototype")).getValues(_this, AssociationSemantics.getToOne(assigneeField, "prototype"))).first(), "User") : null);
  }

  public static void setAssignee(Entity _this, final Entity user) {
    // Passing true creates the project field when it is missing, unlike the read path in
    // getAssignee.
    Entity assigneeField = ((IssueAssigneeSuppliedField)ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.<Entity>getToOne(_this, "project"), true);
    if (DnqUtils._instanceOf(assigneeField, "UserProjectCustomField")) {
      // setValues takes a sequence, so the single user is wrapped in a one-element list.
      Iterable<Object> value = LinkedListSequence.fromListAndArray(new LinkedList<Object>(), new Object[]{user});
      ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(assigneeField, "prototype"), "CustomFieldPrototype")).setValues(_this, value, AssociationSemantics.getToOne(assigneeField, "prototype"));
    }
  }

  public static Iterable<Entity> getIssueAssignees(Entity _this) {
    // Goes through getAssigneeField, so only a user-typed field counts; every stored value of the
    // issue is cast to User, so a multi-valued field yields several users.
    Entity assigneeField = IssueAssigneeService.getAssigneeField(AssociationSemantics.<Entity>getToOne(_this, "project"));
    return Sequence.fromIterable(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(assigneeField, "prototype"), "CustomFieldPrototype")).getValues(_this, AssociationSemantics.getToOne(assigneeField, "prototype"))).select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return DnqUtils.<Entity>cast(it, "User");
      }
    });
  }

  /**
   * Here _this is a project, not an issue; the group is linked into the field bundle's "groups",
   * and nothing happens when the project has no user-typed assignee field.
   */
  public static void addAssigneeGroup(Entity _this, Entity group) {
    Entity assigneeField = IssueAssigneeService.getAssigneeField(_this);
    if (!(EntityOperations.equals(assigneeField, null))) {
      DirectedAssociationSemantics.<Entity>createToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "groups", group);
    }
  }

  public static void addIndividualAssignee(Entity _this, Entity user) {
    Entity assigneeField = IssueAssigneeService.getAssigneeField(_this);
    if (!(EntityOperations.equals(assigneeField, null))) {
      // Same as addAssigneeGroup, but the user goes into the bundle's "individuals" link.
      DirectedAssociationSemantics.<Entity>createToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "individuals", user);
    }
  }

  /**
   * Never creates the field, and returns null instead of a field of another type, so callers can
   * test for null rather than checking the type.
   */
  public static Entity getAssigneeField(Entity _this) {
    Entity field = ((IssueAssigneeSuppliedField)ServiceLocator.getBean("issueAssignee")).getProjectField(_this, false);
    return (DnqUtils._instanceOf(field, "UserProjectCustomField") ? DnqUtils.<Entity>cast(field, "UserProjectCustomField") : null);
  }

  public static Iterable<Entity> getAssigneeGroups(Entity _this) {
    Entity assigneeField = IssueAssigneeService.getAssigneeField(_this);
    if (EntityOperations.equals(assigneeField, null)) {
      // An empty iterable typed as UserGroup is returned instead of null, so callers can always
      // iterate.
      return new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    }
    return new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "groups"));
  }

  public static Iterable<Entity> getIndividualAssignees(Entity _this) {
    Entity assigneeField = IssueAssigneeService.getAssigneeField(_this);
    if (EntityOperations.equals(assigneeField, null)) {
      return new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    }
    return new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(assigneeField, "bundle"), "individuals"));
  }

  public static Iterable<Entity> getAssignees(Entity _this) {
    Entity field = IssueAssigneeService.getAssigneeField(_this);
    if (EntityOperations.equals(field, null)) {
      return new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    }
    // The ordering comes from the bundle's getSortedUsers, and it is done on the bundle entity
    // itself.
    return ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "bundle"), "UsersBundle")).getSortedUsers(false, AssociationSemantics.<Entity>getToOne(field, "bundle"));
  }
}
