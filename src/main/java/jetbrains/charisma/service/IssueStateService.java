/*
 * Reads and changes an issue's state through the "issueState" supplied-field bean, which is looked
 * up from ServiceLocator on every call. The named setters all go through setState, and most
 * predicates go through hasState, which searches the issue's states for an exact name.
 * getResolveAction and getResolveStatus turn the first state's name into a phrase.
 * updateResolvedDateAndUntag keeps the issue's "resolved" timestamp in step with its states, and
 * when an issue first becomes resolved it drops tags whose watch rules ask for that.
 * getFixedIssues collects a project's "Fixed" or "Verified" issues from the first state field
 * whose bundle holds either name.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueStateService {

  /**
   * Hands the name and createIfNew straight to the supplied field, so any lookup or creation of
   * the state value happens there. Every named setter below passes true.
   */
  public static void setState(Entity issue, String stateName, boolean createIfNew) {
    IssueStateSuppliedField stateField = (IssueStateSuppliedField) ServiceLocator.getBean("issueState");
    stateField.setValue(issue, stateName, createIfNew);
  }

  /**
   * Looks up the project's state field without creating it. It returns null when there is no such
   * field; otherwise it returns the field's presentation of this issue's value.
   */
  public static String getState(Entity issue) {
    IssueStateSuppliedField stateField = (IssueStateSuppliedField) ServiceLocator.getBean("issueState");
    Entity projectField = stateField.getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(projectField, null)) {
      return null;
    }
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).getValuePresentation(issue, projectField);
  }

  /**
   * Only bundle-backed fields are read. The result is the "ordinal" property of the first value
   * the field's prototype returns for the issue. Any other kind of field gives 0.
   */
  public static int getStateOrdinal(Entity issue) {
    IssueStateSuppliedField issueField = (IssueStateSuppliedField) ServiceLocator.getBean("issueState");
    Entity projectField = issueField.getProjectField(AssociationSemantics.getToOne(issue, "project"), false);
    if (DnqUtils._instanceOf(projectField, "BundleProjectCustomField")) {
      Iterable<Entity> values = (Iterable) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(projectField, "prototype"));
      return (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(Sequence.fromIterable(values).first(), "Field"), "ordinal", Integer.class, null);
    }
    return 0;
  }

  /**
   * Only the first entry of getStates is consulted, and the phrase starts with a space so it can
   * follow other text. For example, state "Fixed" gives " fixed", "Duplicate" gives " marked as
   * Duplicate", and no state at all gives "".
   */
  public static String getResolveAction(Entity issue) {
    Entity issueState = QueryOperations.getFirst(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue));
    if (!(EntityOperations.equals(issueState, null))) {
      String stateName = (String) PrimitiveAssociationSemantics.get(issueState, "name", String.class, null);
      // Matches are exact and case-sensitive, so a state named "Won't Fix" would not match "Won't
      // fix" and would fall through to the "marked as" branch.
      if (nameEqualsFixed(stateName, "Fixed")) {
        return " fixed";
      }
      if (nameEqualsCantReproduce(stateName, "Can't Reproduce")) {
        return " can't be reproduced";
      }
      if (nameEqualsWontFix(stateName, "Won't fix")) {
        return " won't be fixed";
      }
      return " marked as " + stateName;
    }
    return "";
  }

  /**
   * Uses the same first-state lookup as getResolveAction. Any name other than the three checked,
   * "Fixed" included, gives " resolved", and an issue with no state gives "".
   */
  public static String getResolveStatus(Entity issue) {
    Entity issueState = QueryOperations.getFirst(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue));
    if (!(EntityOperations.equals(issueState, null))) {
      String stateName = (String) PrimitiveAssociationSemantics.get(issueState, "name", String.class, null);
      if (statusNameEqualsCantReproduce(stateName, "Can't Reproduce")) {
        return " isn't reproducible";
      }
      if (statusNameEqualsWontFix(stateName, "Won't fix")) {
        return " won't be fixed";
      }
      if (statusNameEqualsIncomplete(stateName, "Incomplete")) {
        return " description is incomplete";
      }
      return " resolved";
    }
    return "";
  }

  public static boolean isFixed(Entity issue) {
    return IssueStateService.hasState(issue, "Fixed");
  }

  public static boolean isOpen(Entity issue) {
    return IssueStateService.hasState(issue, "Open");
  }

  public static boolean isSubmitted(Entity issue) {
    return IssueStateService.hasState(issue, "Submitted");
  }

  public static boolean isInProgress(Entity issue) {
    return IssueStateService.hasState(issue, "In Progress");
  }

  /**
   * Fetches the states once and passes them to the private overload, so both use a single result.
   */
  public static boolean isResolved(Entity issue) {
    Iterable<Entity> states = ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue);
    return IssueStateService.isResolved(issue, states);
  }

  // True only when there is at least one state and every state is resolved.
  private static boolean isResolved(Entity issue, Iterable<Entity> states) {
    // The flag starts false, so an empty sequence is never resolved. Each iteration sets it true,
    // and the loop breaks with false at the first state whose "isResolved" is not true.
    boolean isResolved = false;
    for (Entity state : Sequence.fromIterable(states)) {
      isResolved = true;
      if (!((Boolean) PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null))) {
        isResolved = false;
        break;
      }
    }
    return isResolved;
  }

  /**
   * The early returns are ordered so the date is stamped, and tags are removed, only on the step
   * from not resolved to resolved.
   */
  public static void updateResolvedDateAndUntag(Entity issue) {
    Iterable<Entity> states = ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue);
    // With no states, neither the date nor the tags are touched, even if a stale date exists.
    if (QueryOperations.isEmpty(states)) {
      return;
    }
    // Any unresolved state clears the date, so a reopened issue gets a fresh timestamp when it is
    // resolved again.
    if (!(IssueStateService.isResolved(issue, states))) {
      PrimitiveAssociationSemantics.set(issue, "resolved", null);
      return;
    }
    // An existing date is kept as the original resolve time. Returning here also keeps a second
    // resolve from untagging the issue again.
    if (!(DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)))) {
      return;
    }
    // Stored as milliseconds since the epoch.
    PrimitiveAssociationSemantics.set(issue, "resolved", Long.valueOf(System.currentTimeMillis()));
    // Gathers the distinct watch rules reachable through all of the issue's tags.
    for (Entity rule : Sequence.fromIterable(QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags")), "watchRules"))) {
      if (!(EntityOperations.equals(rule, null))) {
        // A tag is removed only when the rule is UNTAG_ON_RESOLVE and the rule's owner is the same
        // user as its watch folder's owner. The entity removed is the rule's watch folder cast to
        // IssueTag, and both ends of the many-to-many link, "tags" and "issues", are updated.
        if (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rule, "watchFolder"), "WatchFolder")).getOwner(AssociationSemantics.getToOne(rule, "watchFolder")), AssociationSemantics.getToOne(rule, "owner")) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, rule)) {
          UndirectedAssociationSemantics.removeManyToMany(issue, "tags", "issues", DnqUtils.cast(AssociationSemantics.getToOne(rule, "watchFolder"), "IssueTag"));
        }
      }
    }
  }

  public static boolean isDuplicate(Entity issue) {
    return IssueStateService.hasState(issue, "Duplicate");
  }

  public static void setFixed(Entity issue) {
    IssueStateService.setState(issue, "Fixed", true);
  }

  public static void setDuplicate(Entity issue) {
    IssueStateService.setState(issue, "Duplicate", true);
  }

  public static void setCannotReproduce(Entity issue) {
    IssueStateService.setState(issue, "Can't Reproduce", true);
  }

  public static void setInProgress(Entity issue) {
    IssueStateService.setState(issue, "In Progress", true);
  }

  public static void setSubmitted(Entity issue) {
    IssueStateService.setState(issue, "Submitted", true);
  }

  public static void setWontFix(Entity issue) {
    IssueStateService.setState(issue, "Won't fix", true);
  }

  public static void setToBeDiscussed(Entity issue) {
    IssueStateService.setState(issue, "To be discussed", true);
  }

  public static void setOpen(Entity issue) {
    IssueStateService.setState(issue, "Open", true);
  }

  /**
   * Keeps only those bundle fields of the project whose prototype type is the "stateFieldType"
   * bean. For each one, it looks for "Fixed" and "Verified" among the bundle's children.
   */
  public static Iterable<Entity> getFixedIssues(Entity project) {
    Iterable<Entity> fields = Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("project", project))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity field) {
        // The == compares object identity with the bean instance, not equality.
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype")) == ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType"));
      }
    });
    for (Entity projectField : Sequence.fromIterable(fields)) {
      Iterable<Entity> fields2 = new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectField, "bundle"), "children"));
      Entity FixedState = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(fields2, "Field", new PropertyEqual("name", "Fixed"))), "State");
      Entity VerifiedState = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(fields2, "Field", new PropertyEqual("name", "Verified"))), "State");
      Iterable<Entity> projectIssues = new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues"));
      // A field whose bundle has neither name is skipped, and the search moves on to the next
      // field.
      if ((!(EntityOperations.equals(FixedState, null))) || (!(EntityOperations.equals(VerifiedState, null)))) {
        Iterable<Entity> issues = null;
        if (!(EntityOperations.equals(FixedState, null))) {
          // When one of the two states is absent, its side of the union stays null.
          issues = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).filterIssues(projectIssues, AssociationSemantics.getToOne(projectField, "prototype"), FixedState);
        }
        Iterable<Entity> VerifiedIssues = null;
        if (!(EntityOperations.equals(VerifiedState, null))) {
          VerifiedIssues = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).filterIssues(projectIssues, AssociationSemantics.getToOne(projectField, "prototype"), VerifiedState);
        }
        // Returns inside the loop, so later state fields are never examined.
        return QueryOperations.union(issues, VerifiedIssues);
      }
    }
    // Reached only when no matching field has "Fixed" or "Verified". The result is null here, not
    // an empty iterable.
    return null;
  }

  private static boolean hasState(Entity issue, String state) {
    // True when any of the issue's states is named exactly as given; the match is case-sensitive.
    return !(QueryOperations.isEmpty(QueryOperations.query(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue), "State", new PropertyEqual("name", state))));
  }

  /**
   * Null-safe equality: a null name equals only a null value, so a state without a name never
   * matches a literal. The five helpers that follow have the same body.
   */
  private static boolean nameEqualsFixed(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }

  private static boolean nameEqualsCantReproduce(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }

  private static boolean nameEqualsWontFix(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }

  private static boolean statusNameEqualsCantReproduce(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }

  private static boolean statusNameEqualsWontFix(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }

  private static boolean statusNameEqualsIncomplete(Object object, Object value) {
    return (object != null ? object.equals(value) : object == value);
  }
}
