/*
 * Implements the persistent behaviour of issue entities: creation and copying, the lifecycle hooks
 * run around a flush, identity strings and URLs, access checks, issue links, duplicate clusters
 * with their vote counts, tags, comments and attachments. Every instance method takes the issue as
 * a trailing __instance__ argument and often re-dispatches through
 * DnqUtils.getPersistentClassInstance, so one registered IssueImpl serves every issue.
 * beforeWorkflow normalises text, handles project moves and numbering and checks required fields;
 * afterWorkflow stamps updates and recomputes the "duplicateCluster" property and the "votes"
 * counts. A thread-local flag can suspend update stamping, and fromId resolves "SHORTNAME-NUMBER"
 * strings through a shared, synchronised id cache before falling back to queries.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyStartsWith;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

public class IssueImpl extends BasePersistentClassImpl {

  /**
   * Entity type name under which this class is registered in run() and looked up by the static
   * constructors.
   */
  private static String __ENTITY_TYPE__ = "Issue";
  /**
   * Per-thread switch read by isUpdateEnabled: no value or FALSE means stamping is on, TRUE makes
   * update() and saveHistoryCallback leave the updated and history fields untouched.
   * setUpdateEnabled is the only writer.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();

  /**
   * Registers this instance as the persistent class for "Issue"; the static constructor methods
   * and every getPersistentClassInstance(..., "Issue") call depend on this registration having
   * happened.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the raw entity, then runs init, which may throw the license-limit exception before any
   * field is set. The trace message is written only after init succeeds.
   */
  protected Entity _constructor(Entity reporter, Entity assignee, Entity project, String entityType) {
    final Entity __instance = super._constructor(entityType);
    init(reporter, assignee, project, __instance);
    trace("New issue created", __instance);
    return __instance;
  }

  /**
   * Passes a null assignee, so init assigns the owner of the project's default subsystem when the
   * project has an assignee field.
   */
  protected Entity _constructor(Entity reporter, Entity project, String entityType) {
    final Entity __instance = _constructor(reporter, null, project, entityType);
    return __instance;
  }

  /**
   * Copy constructor behind clone: builds a new issue with the source's reporter and project (init
   * still runs, so the license check, fresh timestamps and numberInProject 0 apply), copies
   * summary and description, then moves attachments, links, comments, tags, the permitted group
   * and custom field values onto the new issue. Attachments and links are taken off the source
   * rather than duplicated.
   */
  protected Entity _constructor(final Entity copy, String entityType) {
    final Entity __instance = _constructor(AssociationSemantics.getToOne(copy, "reporter"), AssociationSemantics.getToOne(copy, "project"), entityType);
    PrimitiveAssociationSemantics.set(__instance, "summary", (String) PrimitiveAssociationSemantics.get(copy, "summary", String.class, null), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(__instance, "description", PrimitiveAssociationSemantics.getBlobAsString(copy, "description"));
    // Each attachment is removed from the source's list, added to the new issue's list and its
    // back-reference "issue" is pointed at the new issue, so afterwards the source has no
    // attachments.
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(copy, "attachments"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(copy, "attachments", it);
        DirectedAssociationSemantics.createToMany(__instance, "attachments", it);
        DirectedAssociationSemantics.setToOne(it, "issue", __instance);
      }
    });
    // The branch runs only when the two comment collections differ, tested with disjunction in
    // both directions. Since the new issue has no comments yet, any comment on the source triggers
    // it, and the new list is then rebuilt from the source's comments through the comments/issue
    // aggregation.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(__instance, "comments"))))))
      || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(__instance, "comments"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))))))) {
      AggregationAssociationSemantics.clearOneToMany(__instance, "comments");
      Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          AggregationAssociationSemantics.createOneToMany(__instance, "comments", "issue", it);
        }
      });
    }
    // For each link the end that referred to the source is repointed to the new issue. For the
    // other end, the link is added to that issue's issueLinks2 list. Finally the link leaves the
    // source's list and joins the new issue's list.
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(copy, "issueLinks2"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Entity issue = AssociationSemantics.getToOne(it, "target");
        if (EntityOperations.equals(issue, copy)) {
          DirectedAssociationSemantics.setToOne(it, "target", __instance);
        } else {
          DirectedAssociationSemantics.createToMany(issue, "issueLinks2", it);
        }
        issue = AssociationSemantics.getToOne(it, "source");
        if (EntityOperations.equals(issue, copy)) {
          DirectedAssociationSemantics.setToOne(it, "source", __instance);
        } else {
          DirectedAssociationSemantics.createToMany(issue, "issueLinks2", it);
        }
        DirectedAssociationSemantics.removeToMany(copy, "issueLinks2", it);
        DirectedAssociationSemantics.createToMany(__instance, "issueLinks2", it);
      }
    });
    // Same replace-when-different pattern as for comments, applied to tags through the
    // many-to-many tags/issues association.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance, "tags"))))))
      || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance, "tags"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))))))) {
      UndirectedAssociationSemantics.clearManyToMany(__instance, "tags", "issues");
      Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(__instance, "tags", "issues", it);
        }
      });
    }
    // Puts the new issue into the securedIssues of the source's permitted group, or sets no group
    // when the source has none.
    UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(copy, "permittedGroup"), "securedIssues", "permittedGroup", __instance);
    // Copies every custom field value through the prototypes of the source's project, overwriting
    // the defaults init wrote. Project fields without a prototype are skipped. Both issues share
    // the project, so the same prototype reads from the source and writes to the copy.
    Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(copy, "project"), "fields"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        final Entity prototype = AssociationSemantics.getToOne(it, "prototype");
        if (!(EntityOperations.equals(prototype, null))) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(__instance, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(copy, prototype), prototype);
        }
      }
    });
    return __instance;
  }

  /**
   * Builds the message shown when an entity still referenced by an issue through historyUpdatedBy,
   * reporter or updatedBy cannot be deleted. Each of those roles gets a role-specific wording
   * listing the linked issues. Any other role gets a plain IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String __role__) {
    final String role = __role__;
    if ("historyUpdatedBy".equals(role)) {
      return new IncomingLinkViolation(role) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity currentEntity, boolean many) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues("user who has updated issue history for", linkedEntities, many);
            }
          });
        }
      };
    }
    if ("reporter".equals(role)) {
      return new IncomingLinkViolation(role) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity currentEntity, boolean many) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues("reporter of", linkedEntities, many);
            }
          });
        }
      };
    }
    if ("updatedBy".equals(role)) {
      return new IncomingLinkViolation(role) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity currentEntity, boolean many) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues("user who has updated", linkedEntities, many);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(role);
  }

  /**
   * "created", "summary" and "updated" are required only when the entity is no longer temporary
   * and is not a draft. "numberInProject" is required for every non-draft, temporary or not. All
   * other properties are optional. For example, a draft may be saved with no summary and number 0.
   */
  public boolean isPropertyRequired(String __propertyName__, Entity __instance__) {
    if (__propertyName__.equals("created")) {
      return !(((TransientEntity) __instance__).isTemporary()) && !(this.isDraft(__instance__));
    }
    if (__propertyName__.equals("numberInProject")) {
      return !(this.isDraft(__instance__));
    }
    if (__propertyName__.equals("summary")) {
      return !(((TransientEntity) __instance__).isTemporary()) && !(this.isDraft(__instance__));
    }
    if (__propertyName__.equals("updated")) {
      return !(((TransientEntity) __instance__).isTemporary()) && !(this.isDraft(__instance__));
    }
    return false;
  }

  /**
   * Before the base destructor runs, every duplicate-type link is removed. Both the issue at the
   * other end and that issue's root are collected. The recount happens only after the loop, so the
   * new counts no longer see this issue, and the set keeps an issue that is collected twice from
   * being recounted twice.
   */
  public void destructor(final Entity __instance__) {
    final Set<Entity> rec = new HashSet();
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity link) {
        if (nullSafeEquals(AssociationSemantics.getToOne(link, "linkType"), IssueLinkTypeImpl.getDuplicateLink())) {
          Entity i = ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(link, "IssueLink")).getOpposite(__instance__, link);
          rec.add(i);
          rec.add(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getRootDuplicate(i));
          EntityOperations.remove(link);
        }
      }
    });
    for (Entity it : rec) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).recountVotes(it);
    }
    super.destructor(__instance__);
  }

  /**
   * The base result is ignored. History is saved only when the issue is not a draft now, was not a
   * draft before this change (the old draftOwner is null) and a current user is known.
   */
  public boolean evaluateSaveHistoryCondition(Entity __instance__) {
    super.evaluateSaveHistoryCondition(__instance__);
    return !(this.isDraft(__instance__)) && EntityOperations.equals(AssociationSemantics.getOldValue((TransientEntity) __instance__, "draftOwner"), null) && !(EntityOperations.equals(CurrentUserResidence.getResident(), null));
  }

  /**
   * Records who changed history and when. Nothing is written without a resident user or while
   * updates are disabled on this thread.
   */
  public void saveHistoryCallback(Entity __instance__) {
    super.saveHistoryCallback(__instance__);
    Entity currentUser = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(currentUser, null)) && isUpdateEnabled()) {
      PrimitiveAssociationSemantics.set(__instance__, "historyUpdated", System.currentTimeMillis());
      DirectedAssociationSemantics.setToOne(__instance__, "historyUpdatedBy", currentUser);
    }
  }

  /**
   * Uses the old values of project and numberInProject, so during a transaction that moves or
   * renumbers the issue the display name still shows the identifier it had before, e.g. "ABC-5"
   * for an issue being moved to another project.
   */
  public String getDisplayName(Entity __instance__) {
    super.getDisplayName(__instance__);
    return 
      (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getOldValue((TransientEntity) __instance__, "project"), "shortName", String.class, null)
      + "-"
      + (Long) PrimitiveAssociationSemantics.getOldValue((TransientEntity) __instance__, "numberInProject", Long.class, null)
    ;
  }

  public void executeBeforeFlushTrigger(Entity __instance__) {
    super.executeBeforeFlushTrigger(__instance__);
  }

  /**
   * Delegates to the private copy constructor, which moves attachments and links away from the
   * given issue, so the issue passed in is changed too.
   */
  public Entity clone(Entity __instance__) {
    return constructor(__instance__);
  }

  /**
   * The id is computed only when trace logging is on. Messages look like "[ABC-12] Clear issue",
   * or "[Draft] ..." for drafts.
   */
  private void trace(String msg, Entity __instance__) {
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getId(__instance__) + "] " + msg);
    }
  }

  /**
   * Resets an issue in place. Attachments and links are deleted as entities, comments are cleared,
   * and tags and the permitted group are detached. init then runs with a null project, so the
   * issue moves to the current user's draft initial project, gets fresh timestamps and default
   * field values and passes the license check again.
   */
  public void clear(final Entity __instance__) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).trace("Clear issue", __instance__);
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(__instance__, "attachments"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(__instance__, "attachments", it);
        EntityOperations.remove(it);
      }
    });
    AggregationAssociationSemantics.clearOneToMany(__instance__, "comments");
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(__instance__, "issueLinks2", it);
        EntityOperations.remove(it);
      }
    });
    UndirectedAssociationSemantics.clearManyToMany(__instance__, "tags", "issues");
    UndirectedAssociationSemantics.setManyToOne((Entity) null, "securedIssues", "permittedGroup", __instance__);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).init(AssociationSemantics.getToOne(__instance__, "reporter"), null, null, __instance__);
  }

  /**
   * Shared setup for new and cleared issues. The license check runs while holding the checker
   * bean's monitor, so threads creating issues do the count comparison one at a time.
   * Long.MAX_VALUE means no limit. Otherwise creation fails once the number of Issue entities
   * reaches the permitted count, e.g. a limit of 100 with 100 issues present throws.
   */
  private void init(Entity reporter, Entity assignee, Entity project, Entity __instance__) {//do NOT make it public as it changes `created' field
    synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
      jetbrains.charisma.main.CharismaLicenseChecker.checkIsEnoughDiskSpace();
      long permittedIssues = CharismaLicenseChecker.getIssueCount();
      if (permittedIssues != Long.MAX_VALUE && QueryOperations.getSize(QueryOperations.queryGetAll("Issue")) >= permittedIssues) {
        // A removed instance cannot be attached to the exception, so that variant carries only the
        // message.
        throw (EntityOperations.isRemoved(__instance__) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Can't create issue due to license restrictions: issues limit exceeded.")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Can't create issue due to license restrictions: issues limit exceeded.", (TransientEntity) __instance__))
        );
      }
    }
    DirectedAssociationSemantics.setToOne(__instance__, "reporter", reporter);
    PrimitiveAssociationSemantics.set(__instance__, "summary", null, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(__instance__, "description", null);
    PrimitiveAssociationSemantics.set(__instance__, "votes", 0, Integer.class);
    // With no project given, the issue goes to the current user's draft initial project, which
    // requires a resident user.
    if (EntityOperations.equals(project, null)) {
      AggregationAssociationSemantics.setManyToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraftInitialProject(CurrentUserResidence.getResident()), "issues", "project", __instance__);
    } else {
      AggregationAssociationSemantics.setManyToOne(project, "issues", "project", __instance__);
    }
    // Zero marks "not numbered yet". beforeWorkflow and createIssueWithNumberInProject replace it
    // with the project's next number for non-drafts, and appendId prints "???" while it stays 0.
    PrimitiveAssociationSemantics.set(__instance__, "numberInProject", 0, Long.class);
    // One timestamp is used for updated, created and historyUpdated, so a fresh issue has updated
    // minus created equal to 0, which isUpdatedOnlyInstantly relies on.
    Long _now = System.currentTimeMillis();
    Entity _loggedInUser = CurrentUserResidence.getResident();
    PrimitiveAssociationSemantics.set(__instance__, "updated", _now);
    DirectedAssociationSemantics.setToOne(__instance__, "updatedBy", _loggedInUser);
    PrimitiveAssociationSemantics.set(__instance__, "created", _now);
    PrimitiveAssociationSemantics.set(__instance__, "historyUpdated", _now);
    DirectedAssociationSemantics.setToOne(__instance__, "historyUpdatedBy", _loggedInUser);
    // Must follow the project assignment because the defaults are looked up from that project's
    // custom fields.
    setDefaultCustomFieldValues(__instance__);
    // The assignee is touched only when the project defines an assignee field. A null assignee
    // falls back to the owner of the project's default subsystem.
    if (!(EntityOperations.equals(IssueAssigneeService.getAssigneeField(AssociationSemantics.getToOne(__instance__, "project")), null))) {
      if (EntityOperations.equals(assignee, null)) {
        IssueAssigneeService.setAssignee(__instance__, IssueSubsystemService.getOwnerOfDefaultSubsystem(AssociationSemantics.getToOne(__instance__, "project")));
      } else {
        IssueAssigneeService.setAssignee(__instance__, assignee);
      }
    }
  }


  /**
   * Empty strings are stored as null, so "" and null summaries read back the same and
   * isEmptySummaryAndDescription treats them alike.
   */
  public void setSummaryAndDescription(String summary, String description, Entity __instance__) {
    PrimitiveAssociationSemantics.set(__instance__, "summary", StringUtils.isEmpty(summary) ? null : summary, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(__instance__, "description", StringUtils.isEmpty(description) ? null : description);
  }

  /**
   * Throws a LogicException when the summary is null or empty.
   */
  public void checkSummary(Entity __instance__) {
    if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null))) {
      throw new LogicException("Summary is required.");
    }
  }

  /**
   * Returns "Draft" for drafts and "SHORTNAME-N" otherwise; appendId holds the rules.
   */
  public String getId(Entity __instance__) {
    StringBuilder builder = new StringBuilder();
    appendId(builder, __instance__);
    return builder.toString();
  }

  /**
   * An issue is a draft exactly while its draftOwner link is set; createDraft sets it.
   */
  public boolean isDraft(Entity __instance__) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "draftOwner"), null));
  }

  public Entity getDraftOwner(Entity __instance__) {
    return AssociationSemantics.getToOne(__instance__, "draftOwner");
  }

  /**
   * True when draftOwner was set or cleared in the current transaction. beforeWorkflow uses the
   * same test to number an issue when it stops being a draft.
   */
  public boolean isDraftOwnerChanged(Entity __instance__) {
    return EntityOperations.hasChanges((TransientEntity) __instance__, "draftOwner");
  }

  /**
   * Reported means neither a draft nor created in the current session.
   */
  public boolean isReported(Entity __instance__) {
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDraft(__instance__)) && !(EntityOperations.isNew(__instance__));
  }

  /**
   * Prefers the first IssueKey in projectTrace and uses its id; an issue with no keys falls back
   * to its current id.
   */
  public String getFirstId(Entity __instance__) {
    StringBuilder builder = new StringBuilder();
    appendFirstId(builder, __instance__);
    return builder.toString();
  }

  public String getTitle(Entity __instance__) {
    final String summary = (String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null);
    // The length only sizes the builder. A null summary is appended by StringBuilder as the text
    // "null".
    final int summaryLength = StringUtils.isEmpty(summary) ? 0 : summary.length();
    StringBuilder builder = new StringBuilder(summaryLength + 16);
    appendId(builder, __instance__);
    builder.append(": ");
    builder.append(summary);
    return builder.toString();
  }

  /**
   * Same as getTitle, but long summaries are shortened so the summary part stays maxLength
   * characters, ellipsis included.
   */
  public String getTitle(int maxLength, Entity __instance__) {
    final String summary = (String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null);
    final int summaryLength = StringUtils.isEmpty(summary) ? 0 : (summary.length() > maxLength ? maxLength : summary.length());
    StringBuilder builder = new StringBuilder(summaryLength + 16);
    appendId(builder, __instance__);
    builder.append(": ");
    // Only summaries longer than maxLength are cut: with maxLength 10 and a 15-character summary,
    // the first 7 characters plus "..." are appended.
    if (summary != null && summary.length() > maxLength) {
      builder.append(StringUtils.substring(summary, 0, summaryLength -3 ));
      builder.append("...");
    } else {
      builder.append(summary);
    }
    return builder.toString();
  }

  /**
   * The raw description is cut to maxLen characters before wiki processing, so the limit applies
   * to markup, not to the rendered text. A missing description becomes "".
   */
  public String getWikiDescription(int maxLen, Entity __instance__) {
    String striped = PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description") == null ? "" : PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description");
    striped = striped.length() > maxLen ? striped.substring(0, maxLen) :  striped;
    striped = CharismaWikiProcessor.getInstance().createProcessor(striped).processSafe();
    return striped;
  }

  /**
   * Package-private stamp of updated and updatedBy, called from afterWorkflow. It is skipped with
   * no resident user or while updates are disabled on this thread.
   */
  void update(Entity __instance__) {
    final Entity currentUser = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(currentUser, null)) && isUpdateEnabled()) {
      PrimitiveAssociationSemantics.set(__instance__, "updated", System.currentTimeMillis());
      DirectedAssociationSemantics.setToOne(__instance__, "updatedBy", currentUser);
    }
  }

  /**
   * Falls back to "updated" when no history timestamp was recorded; getMergedHistory compares
   * versions through this value.
   */
  public Long getHistoryUpdated(Entity __instance__) {
    Long historyUpdated = (Long) PrimitiveAssociationSemantics.get(__instance__, "historyUpdated", null);
    return DateTimeOperations.isNull(historyUpdated) ? (Long) PrimitiveAssociationSemantics.get(__instance__, "updated", null) : historyUpdated;
  }

  /**
   * Same fallback as getHistoryUpdated, but for the user: updatedBy stands in when
   * historyUpdatedBy is empty.
   */
  public Entity getHistoryUpdatedBy(Entity __instance__) {
    Entity historyUpdatedBy = AssociationSemantics.getToOne(__instance__, "historyUpdatedBy");
    return EntityOperations.equals(historyUpdatedBy, null) ? AssociationSemantics.getToOne(__instance__, "updatedBy") : historyUpdatedBy;
  }

  /**
   * Publication date is the last update time, or the creation time when the issue was never
   * updated.
   */
  public Long getPubDate(Entity __instance__) {
    return DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(__instance__, "updated", null)) ? (Long) PrimitiveAssociationSemantics.get(__instance__, "created", null) : (Long) PrimitiveAssociationSemantics.get(__instance__, "updated", null);
  }

  /**
   * An issue counts as resolved whenever its "resolved" timestamp is set, whatever its value.
   */
  public boolean isResolved(Entity __instance__) {
    return DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(__instance__, "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond());
  }

  public boolean isEmptySummaryAndDescription(Entity __instance__) {
    return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null)) && StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description"));
  }

  public boolean hasAttachments(Entity __instance__) {
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(__instance__, "attachments"))));
  }

  /**
   * Checks access for the resident user; a null resident yields false in the overload below.
   */
  public boolean isAccessible(Entity operation, Entity __instance__) {
    return this.isAccessible(operation, CurrentUserResidence.getResident(), __instance__);
  }

  /**
   * Rules: no user means no access. An issue without a project is visible only to its reporter. In
   * a project, a reporter holding CREATE permission there gets READ, UPDATE, UPDATE_WATCHES,
   * VIEW_WATCHERS and LINK directly. Every other case needs both the group test (no permitted
   * group, being the reporter, or membership in the group) and the requested permission in the
   * project.
   */
  public boolean isAccessible(Entity operation, Entity user, Entity __instance__) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "project"), null))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "reporter"), user) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", OperationImpl.CREATE.get(), AssociationSemantics.getToOne(__instance__, "project"), user) && (EntityOperations.equals(operation, OperationImpl.READ.get()) || EntityOperations.equals(operation, OperationImpl.UPDATE.get()) || EntityOperations.equals(operation, OperationImpl.UPDATE_WATCHES.get()) || EntityOperations.equals(operation, OperationImpl.VIEW_WATCHERS.get()) || EntityOperations.equals(operation, OperationImpl.LINK.get()))) {
        return true;
      }
      return (EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "permittedGroup"), null) || EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "reporter"), user) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(__instance__, "permittedGroup"), user)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", operation, AssociationSemantics.getToOne(__instance__, "project"), user);
    } else {
      return EntityOperations.equals(user, AssociationSemantics.getToOne(__instance__, "reporter"));
    }
  }

  /**
   * Directed link types respect direction: outward makes this issue the source, otherwise the
   * given issue is the source. Undirected types reuse an existing link in either direction.
   */
  public Entity link(boolean outward, Entity issue, Entity linkType, Entity __instance__) {
    if ((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null)) {
      if (outward) {
        return linkWithTarget(issue, linkType, __instance__);
      } else {
        return linkWithSource(issue, linkType, __instance__);
      }
    } else {
      return linkWithSourceOrTarget(issue, linkType, __instance__);
    }
  }

  /**
   * Linking an issue to itself returns null. An existing link of the same type to the same target
   * is returned instead of creating a second one.
   */
  public Entity linkWithTarget(Entity target, Entity linkType, Entity __instance__) {
    if (EntityOperations.equals(__instance__, target)) {
      return null;
    }
    Entity il = getLinkedWithTarget(target, linkType, __instance__);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, __instance__, target);
    }
    return il;
  }

  /**
   * Mirror of linkWithTarget with the given issue as source: self-links give null and an existing
   * matching link is reused.
   */
  public Entity linkWithSource(Entity source, Entity linkType, Entity __instance__) {
    if (EntityOperations.equals(__instance__, source)) {
      return null;
    }
    Entity il = getLinkedWithSource(source, linkType, __instance__);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, source, __instance__);
    }
    return il;
  }

  /**
   * A new undirected link is created with the given issue as source and this issue as target. The
   * lookup matches either end, so an existing link from either side is reused.
   */
  public Entity linkWithSourceOrTarget(Entity issue, Entity linkType, Entity __instance__) {
    if (EntityOperations.equals(__instance__, issue)) {
      return null;
    }
    Entity il = getLinkedWithSourceOrTarget(issue, linkType, __instance__);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, issue, __instance__);
    }
    return il;
  }

  /**
   * Only this issue's own issueLinks2 list is searched; null when no link has that target and
   * type.
   */
  public Entity getLinkedWithTarget(Entity target, Entity linkType, Entity __instance__) {
    return QueryOperations.getFirst(
      QueryOperations.query(
        new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")),
        "IssueLink", 
        new And(new LinkEqual("target", target), new LinkEqual("linkType", linkType))
      )
    );
  }

  public Entity getLinkedWithSource(Entity source, Entity linkType, Entity __instance__) {
    return QueryOperations.getFirst(
      QueryOperations.query(
        new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")),
        "IssueLink", 
        new And(new LinkEqual("source", source), new LinkEqual("linkType", linkType))
      )
    );
  }

  /**
   * Matches links of the type where the given issue is at either end.
   */
  public Entity getLinkedWithSourceOrTarget(Entity issue, Entity linkType, Entity __instance__) {
    return QueryOperations.getFirst(
      QueryOperations.query(
        new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")),
        "IssueLink", 
        new And(new Or(new LinkEqual("source", issue), new LinkEqual("target", issue)), new LinkEqual("linkType", linkType))
      )
    );
  }

  /**
   * Outward means this issue is the link's source.
   */
  public boolean isOutward(Entity link, Entity __instance__) {
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), __instance__);
  }

  /**
   * Yields the other end as a one-element sequence, or an empty sequence when the link touches
   * neither end; linkCount adds up these sizes.
   */
  public Iterable<Entity> getLinked(Entity link, Entity __instance__) {
    Entity source = AssociationSemantics.getToOne(link, "source"), target = AssociationSemantics.getToOne(link, "target");
    if (EntityOperations.equals(source, __instance__)) {
      return QueryOperations.singleton(target);
    } else if (EntityOperations.equals(target, __instance__)) {
      return QueryOperations.singleton(source);
    } else {
      return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }
  }

  /**
   * Same end selection as getLinked, returning the opposite issue or null.
   */
  public Entity getLinkedIssue(Entity link, Entity __instance__) {
    Entity source = AssociationSemantics.getToOne(link, "source"), target = AssociationSemantics.getToOne(link, "target");
    if (EntityOperations.equals(source, __instance__)) {
      return target;
    } else if (EntityOperations.equals(target, __instance__)) {
      return source;
    } else {
      return null;
    }
  }

  /**
   * Duplicate-type link whose target has the same getId string as this issue, e.g. both "ABC-7".
   * The ids are compared, not the entities.
   */
  private boolean isDuplicatedByLink(Entity it, Entity __instance__) {
    return EntityOperations.equals(AssociationSemantics.getToOne(it, "linkType"), IssueLinkTypeImpl.getDuplicateLink()) && nullSafeEquals2(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "target"), "Issue")).getId(AssociationSemantics.getToOne(it, "target")), this.getId(__instance__));
  }

  /**
   * Collects the sources of duplicate links pointing at this issue. Stored links are found by a
   * query on the link list. New links of this session are filtered in memory with
   * isDuplicatedByLink. Concatenation happens only when both parts are non-empty.
   */
  private Iterable<Entity> getDuplicatedByUnflushed(final Entity __instance__) {
    Entity dublicateType = IssueLinkTypeImpl.getDuplicateLink();
    Iterable<Entity> flushedLinks = QueryOperations.selectDistinct(QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), "IssueLink", new And(new LinkEqual("linkType", dublicateType), new LinkEqual("target", __instance__))), "source");
    Iterable<Entity> unflushedLinks = QueryOperations.selectDistinct(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2"))).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.isNew(it);
      }
    }).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return isDuplicatedByLink(it, __instance__);
      }
    }), "source");
    if (!(QueryOperations.isEmpty(flushedLinks))) {
      if (!(QueryOperations.isEmpty(unflushedLinks))) {
        return QueryOperations.concat(flushedLinks, unflushedLinks);
      } else {
        return flushedLinks;
      }
    } else {
      return unflushedLinks;
    }
  }

  /**
   * Returns the duplicate cluster, or just this issue if it has no duplicates
   */
  public Iterable<Entity> getDuplicateCluster(Entity __instance__) {
    // A cluster value of 0 means the issue has no duplicates and the result is just the issue.
    // Otherwise it is every issue sharing that value, which updateDuplicateCluster sets to the
    // root's local id plus one.
    long cluster = (Long) PrimitiveAssociationSemantics.get(__instance__, "duplicateCluster", Long.class, null);
    if (cluster == 0) {
      return QueryOperations.singleton(__instance__);
    }
    return QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster));
  }

  /**
   * Depth-first walk down duplicate links toward the leaves. Each source not yet visited is
   * appended to output. The walk recurses only when that issue has at least two links, because an
   * issue whose single link is the duplicate link just followed can have no duplicates of its own.
   */
  private void recursiveDuplicateSearch(final List<Entity> output, final Set<Entity> visited, Entity __instance__) {
    SetSequence.fromSet(visited).addElement(__instance__);
    Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicatedByUnflushed(__instance__)).visitAll(new IVisitor <Entity>() {
      public void visit(final Entity issue) {
        if (!(visited.contains(issue))) {
          ListSequence.fromList(output).addElement(issue);
          final Iterator <Entity> itr = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).iterator();
          if (itr.hasNext()) {
            itr.next();
            if (itr.hasNext()) {
              ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recursiveDuplicateSearch(output, visited, issue);
            }
          }
        }
      }
    });
  }

  /**
   * Returns the duplicate cluster root and adds the whole cluster, including unflushed links, to output
   */
  public Entity getDuplicateClusterUnflushed(List<Entity> output, Entity __instance__) {
    Entity root = getRootDuplicate(__instance__);
    ListSequence.fromList(output).addElement(root);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).recursiveDuplicateSearch(output, new HashSet(), root);
    return root;
  }

  /**
   * For a cluster root, the component is every cluster member that has voters, minus the issues
   * the root's reporter voted for. For anything else it is the issue itself, or nothing when its
   * reporter voted for it. When voteFor is given, it maps each voter to an issue in the component;
   * a later issue overwrites an earlier one for the same user. Returns distinct voters.
   */
  public Iterable<Entity> getAllVoters(final Map<Entity, Entity> voteFor, final Entity __instance__) {
    Iterable<Entity> component;
    long cluster;
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDuplicateRoot(__instance__) && (cluster = (Long) PrimitiveAssociationSemantics.get(__instance__, "duplicateCluster", Long.class, null)) != 0) {
      component = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(__instance__, "reporter"), "votedIssues"))), "Issue", new LinkNotNull("voters"));
    } else {
      component = QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(__instance__, "voters")), AssociationSemantics.getToOne(__instance__, "reporter")) ? new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY) : QueryOperations.singleton(__instance__);
    }
    if (voteFor != null) {
      for (Entity issue : Sequence.fromIterable(component)) {
        for (Entity user : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters"))) {
          MapSequence.fromMap(voteFor).put(user, issue);
        }
      }
    }
    return QueryOperations.selectManyDistinct(component, "voters");
  }

  /**
   * Keeps the cluster issues that carry a tag with a watch rule accepted by predicate. For each
   * such issue the translation yields those tags and calls collector with (issue, tag) for each
   * one.
   */
  public Iterable<Entity> getDuplicateMatchedTags(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, final _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector, final Entity __instance__) {
    Iterable<Entity> issues = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicateCluster(__instance__)).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(it, "tags"))).where(new IWhereFilter <Entity>() {
          public boolean accept(Entity tag) {
            return !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))).where(predicate)));
          }
        })));
      }
    });
    return Sequence.fromIterable(issues).translate(new ITranslator2 <Entity, Entity>() {
      public Iterable<Entity> translate(final Entity issue) {
        final Iterable<Entity> tags = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags"))).where(new IWhereFilter <Entity>() {
          public boolean accept(Entity tag) {
            return !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))).where(predicate)));
          }
        });
        Sequence.fromIterable(tags).visitAll(new IVisitor <Entity>() {
          public void visit(Entity tag) {
            collector.invoke(issue, tag);
          }
        });
        return tags;
      }
    });
  }

  /**
   * Members of this issue's duplicate cluster, or just the issue, that carry the given tag.
   */
  public Iterable<Entity> getDuplicatesWithTag(Entity tag, Entity __instance__) {
    return QueryOperations.query(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicateCluster(__instance__), "Issue", new LinkEqual("tags", tag));
  }

  /**
   * Duplicate-type link whose source has the same local id as this issue; only local ids are
   * compared.
   */
  private boolean isDuplicatesLink(Entity il, Entity duplicateLink, Entity __instance__) {
    return EntityOperations.equals(AssociationSemantics.getToOne(il, "linkType"), duplicateLink) && AssociationSemantics.getToOne(il, "source").getId().getLocalId() == __instance__.getId().getLocalId();
  }

  /**
   * Scans every given link and keeps the last one that is not removed and has this issue as
   * duplicate source. Returns its target, or null. updateVotesForDuplicates uses it on removed
   * links for the old target and on current links for the new one.
   */
  private Entity getDuplicatesUnflushed(Iterable<Entity> issueLinks, final Entity __instance__) {
    final Iterator<Entity> itr = Sequence.fromIterable(issueLinks).iterator();
    if (itr.hasNext()) {
      Entity duplicateLink = IssueLinkTypeImpl.getDuplicateLink();
      Entity result = null;
      do {
        Entity link = itr.next();
        if (!(EntityOperations.isRemoved(link)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDuplicatesLink(link, duplicateLink, __instance__)) {
          result = link;
        }
      } while (itr.hasNext());
      return EntityOperations.equals(result, null) ? null : AssociationSemantics.getToOne(result, "target");
    } else {
      return null;
    }
  }

  /**
   * Root when there is no cluster or the cluster value equals own local id + 1. For example, local
   * id 41 with duplicateCluster 42 is the root.
   */
  public boolean isDuplicateRoot(Entity __instance__) {
    long cluster = (Long) PrimitiveAssociationSemantics.get(__instance__, "duplicateCluster", Long.class, null);
    if (cluster == 0) {
      return true;
    }
    return cluster == __instance__.getId().getLocalId() + 1;
  }

  /**
   * First target of a duplicate link whose source is this issue; null when this issue duplicates
   * nothing.
   */
  public Entity getDuplicates(final Entity __instance__) {
    Iterable<Entity> links = QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), "IssueLink", new LinkEqual("linkType", IssueLinkTypeImpl.getDuplicateLink()));
    return QueryOperations.getFirst(QueryOperations.selectDistinct(QueryOperations.query(links, "IssueLink", new LinkEqual("source", __instance__)), "target"));
  }

  /**
   * Follows duplicate links from source to target until an issue with no further outgoing
   * duplicate link is reached. For A duplicates B and B duplicates C, the root of A is C. The
   * visited set is created on the first match. A target already visited is skipped, so a cycle
   * ends at the issue reached last.
   */
  private Entity duplicatesRootSearch(Set<Entity> was, final Entity __instance__) {
    final Iterator<Entity> itr = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2"))).iterator();
    if (itr.hasNext()) {
      Entity duplicateLink = IssueLinkTypeImpl.getDuplicateLink();
      do {
        Entity il = itr.next();
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDuplicatesLink(il, duplicateLink, __instance__)) {
          Entity target = AssociationSemantics.getToOne(il, "target");
          if (was == null) {
            was = new HashSet();
          }
          was.add(__instance__);
          if (!(was.contains(target))) {
            Entity root = ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).duplicatesRootSearch(was, target);
            if (!(EntityOperations.equals(root, null))) {
              return root;
            }
          }
        }
      } while (itr.hasNext());
    }
    return __instance__;
  }

  /**
   * Starts the root search with no visited set; an issue that duplicates nothing is its own root.
   */
  public Entity getRootDuplicate(Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).duplicatesRootSearch(null, __instance__);
  }

  /**
   * True when the store holds a previous version of this issue.
   */
  public boolean hasHistory(Entity __instance__) {
    return !(EntityOperations.equals(EntityOperations.getPreviousVersion(__instance__), null));
  }

  /**
   * The direct comments list is checked first. When it is non-empty, the permission-filtered query
   * also counts deleted comments, unlike getCommentsCount.
   */
  public boolean hasComments(Entity __instance__) {
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(__instance__, "comments")))) && !(QueryOperations.isEmpty(getAccessibleComments(false, __instance__)));
  }

  public boolean hasTags(Entity __instance__) {
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance__, "tags"))));
  }

  /**
   * Counts only accessible comments that are not marked deleted.
   */
  public long getCommentsCount(Entity __instance__) {
    return QueryOperations.getSize(getAccessibleComments(true, __instance__));
  }

  public Iterable<Entity> getComments(Entity __instance__) {
    return getComments(true, __instance__);
  }

  /**
   * Finds comments by their threadIssue link rather than the comments association. The second
   * query drops comments flagged deleted.
   */
  private Iterable<Entity> getComments(boolean exceptDeleted, Entity __instance__) {
    Iterable<Entity> issueComments = QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", __instance__));
    if (exceptDeleted) {
      issueComments = QueryOperations.query(issueComments, "IssueComment", new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)));
    }
    return issueComments;
  }

  /**
   * A user without comment READ permission in the project sees only comments they wrote. Otherwise
   * IssueCommentImpl.applyPermissions filters the list.
   */
  public Iterable<Entity> getAccessibleComments(boolean exceptDeleted, Entity __instance__) {
    Iterable<Entity> issueComments = getComments(exceptDeleted, __instance__);
    Entity currentUser = CurrentUserResidence.getResident();
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission("IssueComment", OperationImpl.READ.get(), AssociationSemantics.getToOne(__instance__, "project"), currentUser))) {
      return QueryOperations.query(issueComments, "IssueComment", new LinkEqual("author", currentUser));
    } else {
      return IssueCommentImpl.applyPermissions(issueComments);
    }
  }

  public Iterable<Entity> getAccessibleCommentsPlainList(Entity __instance__) {
    return getAccessibleCommentsPlainList(true, __instance__);
  }

  /**
   * Includes deleted comments, sorted by creation time; asc false gives newest first.
   */
  public Iterable<Entity> getAccessibleCommentsPlainList(boolean asc, Entity __instance__) {
    return QueryOperations.query(getAccessibleComments(false, __instance__), "IssueComment", new SortByProperty(null, "created", asc));
  }

  public Iterable<Entity> getLinks(Entity __instance__) {
    // Links ordered by the name of their link type, ascending.
    return QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), "IssueLink", new SortByLinkProperty(null, "IssueLinkType", "name", "linkType", true));
  }

  /**
   * Union of targets of links where this issue is the source and sources of links where it is the
   * target.
   */
  public Iterable<Entity> getLinkedIssues(Entity __instance__) {
    return QueryOperations.union(QueryOperations.selectDistinct(QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), "IssueLink", new LinkEqual("source", __instance__)), "target"), QueryOperations.selectDistinct(QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), "IssueLink", new LinkEqual("target", __instance__)), "source"));
  }

  /**
   * Linked issues whose link role, seen from this issue, has the given outward or inward name.
   */
  public Iterable<Entity> getLinkedIssues(String linkOutwardOrInwardName, Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).selectLinksFromSequence(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), linkOutwardOrInwardName, __instance__);
  }
  
  /**
   * Same role filter as getLinkedIssues, applied to the links added to issueLinks2 in the current
   * transaction.
   */
  public Iterable<Entity> getAddedLinkedIssues(String linkOutwardOrInwardName, Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).selectLinksFromSequence(AssociationSemantics.getAddedLinks((TransientEntity) __instance__, "issueLinks2"), linkOutwardOrInwardName, __instance__);
  }

  /**
   * Same role filter, applied to the links removed from issueLinks2 in the current transaction.
   */
  public Iterable<Entity> getRemovedLinkedIssues(String linkOutwardOrInwardName, Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).selectLinksFromSequence(AssociationSemantics.getRemovedLinks((TransientEntity) __instance__, "issueLinks2"), linkOutwardOrInwardName, __instance__);
  }
  
  /**
   * Keeps links whose role name, as IssueLinkImpl.getRole reports it from this issue's side,
   * equals the given name (null matches null), then maps each to the issue at the opposite end.
   */
  private Iterable<Entity> selectLinksFromSequence(Iterable<Entity> links, final String linkOutwardOrInwardName, final Entity __instance__) {
    return Sequence.fromIterable(links).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return nullSafeEquals3(((IssueLinkImpl) DnqUtils.getPersistentClassInstance(it, "IssueLink")).getRole(__instance__, it), linkOutwardOrInwardName);
      }
    }).select(new ISelector <Entity, Entity>() {
      public Entity select(Entity it) {
        return ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(it, "IssueLink")).getOpposite(__instance__, it);
      }
    });
  }

  /**
   * New issues offer the projects where the resident user may create issues; existing ones offer
   * those where they may update issues.
   */
  public Iterable<Entity> getPossibleProjects(Entity __instance__) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(EntityOperations.isNew(__instance__) ? PermissionImpl.CREATE_ISSUE.get() : PermissionImpl.UPDATE_ISSUE.get(), CurrentUserResidence.getResident());
  }

  public String getJIRAUri(Entity __instance__) {
    return getJIRAUri("", __instance__);
  }

  /**
   * Returns null when the issue has no jiraId, no integration settings exist, or no URL is
   * configured. A trailing slash is dropped before "/browse/". For example, a base ending in "/"
   * with first id ABC-7 and append "&x" gives base + "browse/ABC-7?disableRedirect&x".
   */
  public String getJIRAUri(String append, Entity __instance__) {
    if ((String) PrimitiveAssociationSemantics.get(__instance__, "jiraId", String.class, null) == null) {
      return null;
    }
    Entity jis = JiraIntegrationSettingsImpl.getInstanceDontCreate();
    if (EntityOperations.equals(jis, null)) {
      return null;
    }
    String jiraUrl = (String) PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null);
    if (jiraUrl == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    if (!(jiraUrl.endsWith("/"))) {
      builder.append(jiraUrl);
    } else {
      builder.append(jiraUrl.substring(0, jiraUrl.length() - 1));
    }
    builder.append("/browse/");
    appendFirstId(builder, __instance__);
    builder.append("?disableRedirect");
    builder.append(append);
    return builder.toString();
  }

  /**
   * Uses the first IssueKey in projectTrace when there is one, so moved issues keep their earlier
   * key; otherwise the current id.
   */
  private void appendFirstId(StringBuilder builder, Entity __instance__) {
    Entity firstKey = QueryOperations.getFirst(new StaticTypedIterableDecorator("IssueKey", AssociationSemantics.getToMany(__instance__, "projectTrace")));
    if (EntityOperations.equals(firstKey, null)) {
      appendId(builder, __instance__);
    } else {
      ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(firstKey, "IssueKey")).appendId(builder, firstKey);
    }
  }

  /**
   * For each custom field of the issue's current project, writes that field's default values
   * through its prototype. Called from init and for empty drafts moved between projects.
   */
  private void setDefaultCustomFieldValues(final Entity __instance__) {
    for (Entity cf : Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(__instance__, "project"))))) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(__instance__, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getDefaultValues(cf), AssociationSemantics.getToOne(cf, "prototype"));
    }
  }

  /**
   * The user argument is ignored; the URL carries no project key.
   */
  public String getUrl(Entity user, Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getInternalUrl(null, __instance__);
  }

  /**
   * Drafts have no URL and cause an IllegalStateException. A non-local builder context is opened
   * for the template lookup and closed in finally even when URL building throws.
   */
  public String getUrl(Entity __instance__) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDraft(__instance__)) {
      throw new IllegalStateException("Can't get url for not reported issue");
    }
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    String url;
    try {
      url = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", getId(__instance__), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    } finally {
      BuilderThreadContext.close();
    }
    return url;
  }

  /**
   * A non-null projectKey adds a second "projectKey" query parameter next to "issueId".
   */
  public String getInternalUrl(String projectKey, Entity __instance__) {
    return projectKey != null ? UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", getId(__instance__), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", projectKey, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", getId(__instance__), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  /**
   * Collects the watch rules of all tags on the issue, keeps those matching any of the given rule
   * types by folding a union over the types, and returns the distinct owners of the kept rules.
   */
  public Iterable<Entity> getTagWatchers(final RuleType[] ruleTypes, Entity __instance__) {
    Iterable<Entity> watchRules = QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance__, "tags")), "watchRules");
    Iterable<Entity> filteredRules = null;
    for (final RuleType ruleType : ruleTypes) {
      filteredRules = QueryOperations.union(Sequence.fromIterable(watchRules).where(new IWhereFilter <Entity>() {
        public boolean accept(Entity it) {
          return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(it, "WatchRule")).is(ruleType, it);
        }
      }), filteredRules);
    }
    return QueryOperations.selectDistinct(filteredRules, "owner");
  }

  /**
   * For each other member of the duplicate cluster that the resident user can see in projects
   * granting VIEW_WATCHERS, maps every tag watcher of that member to it. When a user watches
   * several members, the last one visited wins.
   */
  public Map<Entity, Entity> getDuplicatesTagWatchers(final RuleType[] ruleTypes, Entity __instance__) {
    Map<Entity, Entity> result = MapSequence.fromMap(new HashMap <Entity, Entity>());
    Entity me = CurrentUserResidence.getResident();
    for (Entity issue : Sequence.fromIterable(QueryOperations.exclude(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyPermissions(getDuplicateCluster(__instance__), ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getProjectsNullable(PermissionImpl.VIEW_WATCHERS.get(), me), me), QueryOperations.<Entity>singleton(__instance__)))) {
      for (Entity user : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTagWatchers(ruleTypes, issue))) {
        MapSequence.fromMap(result).put(user, issue);
      }
    }
    return result;
  }

  public Iterable<Entity> getAccessibleCustomFields(Entity __instance__) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getAccessibleCustomFields(CurrentUserResidence.getResident(), __instance__);
  }

  /**
   * Prototypes of the project's custom fields whose read permission the resident user holds in
   * that project, ordered by ordinal.
   */
  public Iterable<Entity> getReadAccessiblePrototypes(final Entity __instance__) {
    return QueryOperations.query(Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldPrototype", AssociationSemantics.getToMany(AssociationSemantics.getToOne(__instance__, "project"), "prototypes"))).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(AssociationSemantics.getToOne(it, "readPermission"), AssociationSemantics.getToOne(__instance__, "project"), CurrentUserResidence.getResident());
      }
    }), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true));
  }

  /**
   * Delegates to the project, so the result depends only on the project and the user, not on this
   * issue's values.
   */
  public Iterable<Entity> getAccessibleCustomFields(Entity u, Entity __instance__) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__instance__, "project"), "Project")).getAccessibleCustomFields(u, AssociationSemantics.getToOne(__instance__, "project"));
  }

  public Entity getProjectCustomField(String name, Entity __instance__) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__instance__, "project"), "Project")).getProjectCustomField(name, AssociationSemantics.getToOne(__instance__, "project"));
  }

  /**
   * For a root, any vote by the user on a cluster member counts as a vote here. A non-root issue
   * only counts a direct vote.
   */
  public boolean hasVote(Entity user, Entity __instance__) {
    return isDuplicateRoot(__instance__) ? !QueryOperations.isEmpty(QueryOperations.intersect(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(user, "votedIssues")), getDuplicateCluster(__instance__))) : Sequence.fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(user, "votedIssues"))).contains(__instance__);
  }

  /**
   * Voting needs a user who is neither the reporter nor a guest and has not voted yet; canUnvote
   * differs only in requiring an existing vote.
   */
  public boolean canVote(Entity __instance__) {
    Entity currentUser = CurrentUserResidence.getResident();
    return !(EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).hasVote(currentUser, __instance__));
  }

  public boolean canUnvote(Entity __instance__) {
    Entity currentUser = CurrentUserResidence.getResident();
    return !(EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).hasVote(currentUser, __instance__);
  }

  /**
   * Returns null when a vote was added or removed, or a message explaining why voting was refused.
   * A user who already voted always gets the vote removed.
   */
  public String toggleVote(Entity __instance__) {
    Entity currentUser = CurrentUserResidence.getResident();
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).hasVote(currentUser, __instance__)) {
      this.unvote(__instance__);
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "reporter"), currentUser)) {
        return "You can't vote for an issue which you reported.";
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
        return "Guest can't vote for issues.";
      } else {
        this.vote(__instance__);
      }
    }
    return null;
  }

  /**
   * Adds the association and bumps the counter by one; recountVotes in afterWorkflow later sets
   * the counter from the distinct voters.
   */
  public void vote(Entity __instance__) {
    if (canVote(__instance__)) {
      UndirectedAssociationSemantics.createManyToMany(__instance__, "voters", "votedIssues", CurrentUserResidence.getResident());
      PrimitiveAssociationSemantics.set(__instance__, "votes", ((((Integer) PrimitiveAssociationSemantics.get(__instance__, "votes", Integer.class, null)) + 1)), Integer.class);
    }
  }

  /**
   * Mirror of vote: removes the association and decrements the counter when canUnvote allows it.
   */
  public void unvote(Entity __instance__) {
    if (canUnvote(__instance__)) {
      UndirectedAssociationSemantics.removeManyToMany(__instance__, "voters", "votedIssues", CurrentUserResidence.getResident());
      PrimitiveAssociationSemantics.set(__instance__, "votes", ((((Integer) PrimitiveAssociationSemantics.get(__instance__, "votes", Integer.class, null)) - 1)), Integer.class);
    }
  }

  /**
   * Recomputes "votes". An issue that duplicates nothing counts its whole cluster (unflushed links
   * included) limited to members with voters. A duplicating issue counts only itself. The count is
   * distinct voters minus the reporter. Example: root voters {U1,U2}, member voters {U2,U3},
   * reporter U3 gives 2.
   */
  private void recountVotes(final Entity __instance__) {
    List<Entity> output = ListSequence.fromList(new ArrayList(20));
    Iterable<Entity> component;
    if (EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicatesUnflushed(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), __instance__), null)) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicateClusterUnflushed(output, __instance__);
      component = ListSequence.fromList(output).where(new IWhereFilter <Entity>() {
        public boolean accept(Entity it) {
          return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(it, "voters"))).iterator().hasNext();
        }
      });
    } else {
      component = QueryOperations.<Entity>singleton(__instance__);
    }
    final Entity reporter = AssociationSemantics.getToOne(__instance__, "reporter");
    PrimitiveAssociationSemantics.set(__instance__, "votes", QueryOperations.getSize(Sequence.fromIterable(QueryOperations.distinct(Sequence.fromIterable(component).translate(new ITranslator2 <Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(it, "voters"));
      }
    }))).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, reporter));
      }
    })), Integer.class);
  }

  /**
   * Each link touching this issue adds one, a metaIssue adds one, and each subtask adds one. For
   * example, 3 links, a meta issue and 2 subtasks give 6.
   */
  public long linkCount(Entity __instance__) {
    long result = 0;
    for (Entity link : new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2"))) {
      result += QueryOperations.getSize(this.getLinked(link, __instance__));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "metaIssue"), null))) {
      result = result + 1;
    }
    return result + AssociationSemantics.getToManySize(__instance__, "subtasks");
  }

  public Entity getProject(Entity __instance__) {
    return AssociationSemantics.getToOne(__instance__, "project");
  }

  /**
   * Tags on the issue filtered by IssueTagImpl.applyPermissions for the given user; the overload
   * below uses the resident user.
   */
  public Iterable<Entity> getTags(Entity user, Entity __instance__) {
    return IssueTagImpl.applyPermissions(user, new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance__, "tags")));
  }

  public Iterable<Entity> getTags(Entity __instance__) {
    return getTags(CurrentUserResidence.getResident(), __instance__);
  }

  public Iterable<Entity> getExplicitTags(Entity __instance__) {
    return IssueTagImpl.whereExplicit(this.getTags(__instance__));
  }

  public Iterable<Entity> getExplicitTags(Entity user, Entity __instance__) {
    return IssueTagImpl.whereExplicit(this.getTags(user, __instance__));
  }

  /**
   * True when some tag with that exact name is attached and passes a READ accessibility check.
   */
  public boolean hasTag(String name, Entity __instance__) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance__, "tags")), "IssueTag", new PropertyEqual("name", name))).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isAccessible(OperationImpl.READ.get(), it);
      }
    })));
  }

  /**
   * Starred means the resident user owns a tag named "Star" attached to this issue.
   */
  public boolean isStarred(Entity __instance__) {
    return !(QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(__instance__, "tags")), "IssueTag", new And(new LinkEqual("owner", CurrentUserResidence.getResident()), new PropertyEqual("name", "Star")))));
  }

  /**
   * The description is included only together with a summary, joined by a newline
   * ("summary\ndescription"). With no summary the result is "" even if a description exists.
   */
  public String getSummaryAndDescription(Entity __instance__) {
    StringBuffer sb = new StringBuffer();
    if ((String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null) != null) {
      sb.append((String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null));
      if (PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description") != null) {
        sb.append("\n").append(PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description"));
      }
    }
    return sb.length() == 0 ? "" : sb.toString();
  }

  public boolean isWikiDescription(Entity __instance__) {
    return true;
  }

  /**
   * True when the last updater is the reporter and the last update came less than the notification
   * wait time after creation, e.g. an update 10 s after creation with a 60 s wait.
   */
  public boolean isUpdatedOnlyInstantly(Entity __instance__) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(__instance__, "updatedBy"), AssociationSemantics.getToOne(__instance__, "reporter"))) {
      long diff = (Long) PrimitiveAssociationSemantics.get(__instance__, "updated", null) - (Long) PrimitiveAssociationSemantics.get(__instance__, "created", null);
      return diff < NotificationJobProcessor.getTimeToWaitBeforeSend();
    } else {
      return false;
    }
  }


  /**
   * Records the user on first call and returns false; later calls for the same user return true
   * without changes.
   */
  public boolean addAndCheckIfNotified(Entity user, Entity __instance__) {
    if (!(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(__instance__, "notifiedUsers")), user))) {
      DirectedAssociationSemantics.createToMany(__instance__, "notifiedUsers", user);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Drops links that also belong to any other draft issue. This issue's own links are kept even
   * when it is itself a draft.
   */
  public Iterable<Entity> getNonDraftLinks(final Entity __instance__) {
    return QueryOperations.exclude(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), QueryOperations.selectManyDistinct(QueryOperations.exclude(QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("draftOwner", null))), QueryOperations.<Entity>singleton(__instance__)), "issueLinks2"));
  }

  /**
   * The far end is judged from the given current issue, not from this instance. Links listed in
   * exceptLinks, links to drafts and links to issues the resident user cannot read are left out.
   */
  public Iterable<Entity> getAccessibleNonDraftLinksExcepting(final Entity current, final Iterable<Entity> exceptLinks, Entity __instance__) {
    return Sequence.fromIterable(QueryOperations.exclude(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), exceptLinks)).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        Entity issue = ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isOutward(it, current) ? AssociationSemantics.getToOne(it, "target") : AssociationSemantics.getToOne(it, "source");
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), null) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), issue);
      }
    });
  }

  /**
   * Works on a copy of the stored history list, so the merge does not change the list
   * EntityOperations returned.
   */
  public List<Entity> getMergedHistory(Entity __instance__) {
    List<Entity> list = EntityOperations.getHistory(__instance__);
    return getMergedHistory(__instance__, ListSequence.fromList(list).toListSequence());
  }

  public Iterable<Entity> getAttachments(Entity __instance__) {
    return new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(__instance__, "attachments"));
  }

  public void clearAttachments(Entity __instance__) {
    DirectedAssociationSemantics.clearToMany(__instance__, "attachments");
  }

  public Iterable<Entity> getAttachments(String name, Entity __instance__) {
    return QueryOperations.query(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(__instance__, "attachments")), "IssueAttachment", new PropertyEqual("name", name));
  }

  /**
   * Sets both sides of the attachment relation; removeAttachment only drops the list entry and
   * leaves the attachment's "issue" link as it is.
   */
  public void addAttachment(Entity attachment, Entity __instance__) {
    DirectedAssociationSemantics.createToMany(__instance__, "attachments", attachment);
    DirectedAssociationSemantics.setToOne(attachment, "issue", __instance__);
  }

  public void removeAttachment(Entity attachment, Entity __instance__) {
    DirectedAssociationSemantics.removeToMany(__instance__, "attachments", attachment);
  }

  /**
   * True when history changed in this transaction or a comment by someone else that the given user
   * can read was added.
   */
  public boolean hasNotOwnVisibleChanges(Entity u, Entity __instance__) {
    return this.hasHistoryChanges(__instance__) || this.hasNotOwnVisibleCommentsAdd(u, __instance__);
  }

  public boolean hasHistoryChanges(Entity __instance__) {
    return EntityOperations.hasChanges((TransientEntity) __instance__, "historyUpdated");
  }

  /**
   * Checks only comments added in the current transaction; a comment last updated by the given
   * user does not count.
   */
  public boolean hasNotOwnVisibleCommentsAdd(Entity u, final Entity __instance__) {
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) __instance__, "comments")) {
      if (!(EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).getUpdatedBy(it), u)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(u, OperationImpl.READ.get(), it)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when any tag added or removed in this transaction is readable by the given user.
   */
  public boolean hasTagsChanges(Entity u, final Entity __instance__) {
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) __instance__, "tags")) {
      if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag")).isAccessible(OperationImpl.READ.get(), u, it)) {
        return true;
      }
    }
    for (Entity it : AssociationSemantics.getRemovedLinks((TransientEntity) __instance__, "tags")) {
      if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag")).isAccessible(OperationImpl.READ.get(), u, it)) {
        return true;
      }
    }
    return false;
  }

  public Entity addTag(final String name, Entity __instance__) {
    return IssueTagImpl.addTag(__instance__, name);
  }

  public Entity removeTag(final String name, Entity __instance__) {
    return IssueTagImpl.removeTag(__instance__, name);
  }

  /**
   * Property names are the ids of the prototypes of custom fields the given user can access, so
   * changes to fields hidden from that user are ignored.
   */
  public boolean hasPropertiesChanges(Entity u, Entity __instance__) {
    List<String> properties = new ArrayList<String>();
    for (Entity pcf : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getAccessibleCustomFields(u, __instance__))) {
      properties.add(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.getToOne(pcf, "prototype")));
    }
    return EntityOperations.hasChanges((TransientEntity) __instance__, properties.toArray(new String[properties.size()]));
  }

  public boolean hasSummaryOrDescriptionChanges(Entity __instance__) {
    return EntityOperations.hasChanges((TransientEntity) __instance__, "summary") || EntityOperations.hasChanges((TransientEntity) __instance__, "description");
  }

  /**
   * When this transaction changed the summary, the previous summary is returned; otherwise the
   * current one.
   */
  public String getMailSubjectSummary(Entity __instance__) {
    Entity prevIssue = EntityOperations.getPreviousVersion(__instance__);
    if (!(EntityOperations.equals(prevIssue, null)) && nullSafeNotEquals(((String)PrimitiveAssociationSemantics.get(prevIssue, "summary", String.class, null)), (String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null))) {
      return (String) PrimitiveAssociationSemantics.get(prevIssue, "summary", String.class, null);
    }
    return (String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null);
  }


  public boolean hasLinksChanges(Entity __instance__) {
    return EntityOperations.hasChanges((TransientEntity) __instance__, "issueLinks2");
  }

  public boolean hasAttachmentChanges(Entity __instance__) {
    return EntityOperations.hasChanges((TransientEntity) __instance__, "attachments");
  }

  /**
   * The comment is created for the resident user; setting threadIssue is what makes getComments
   * find it.
   */
  public void addComment(final String text, Entity __instance__) {
    Entity comment = IssueCommentImpl.constructor(text, CurrentUserResidence.getResident(), __instance__);
    DirectedAssociationSemantics.setToOne(comment, "threadIssue", __instance__);
  }

  /**
   * For an issue moving back into a project it was in before, the number from that project's
   * IssueKey is reused; otherwise the project hands out its next number.
   */
  private void assignIssueNumberToMovedIssue(Entity __instance__) {
    final Entity project = AssociationSemantics.getToOne(__instance__, "project");
    final Entity issueKey = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("IssueKey", AssociationSemantics.getToMany(__instance__, "projectTrace")), "IssueKey", new LinkEqual("project", project)));
    PrimitiveAssociationSemantics.set(__instance__, "numberInProject", !(EntityOperations.equals(issueKey, null)) ? (Long) PrimitiveAssociationSemantics.get(issueKey, "numberInProject", Long.class, null) : ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project), Long.class);
  }

  /**
   * Moves values from the previous project's fields onto the new project. Afterwards, every field
   * of the new project that may not be empty and is still empty gets its defaults, so
   * checkNotNullableCustomFields passes for those fields.
   */
  private void clearFieldsOnMovedIssue(final Entity __instance__) {
    final Entity prevProject = AssociationSemantics.getOldValue((TransientEntity) __instance__, "project");
    if (!(EntityOperations.equals(prevProject, null))) {
      Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(prevProject, "fields"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).moveValue(__instance__, AssociationSemantics.getToOne(__instance__, "project"), it);
        }
      });
    }
    Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(__instance__, "project"), "fields"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((Boolean) PrimitiveAssociationSemantics.get(it, "canBeEmpty", Boolean.class, null)) && Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValues(__instance__, AssociationSemantics.getToOne(it, "prototype"))).isEmpty();
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValues(__instance__, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getDefaultValues(it), AssociationSemantics.getToOne(it, "prototype"));
      }
    });
  }

  /**
   * Assigns the project's next issue number unconditionally; callers decide when numbering is due.
   */
  private void resetNumberInProject(Entity __instance__) {
    PrimitiveAssociationSemantics.set(__instance__, "numberInProject", ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__instance__, "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne(__instance__, "project")), Long.class);
  }

  /**
   * Drafts print "Draft". Others print shortName, "-" and the number, with "???" for a number of 0
   * or less, e.g. "ABC-???" before numbering.
   */
  private void appendId(StringBuilder builder, Entity __instance__) {
    if (isDraft(__instance__)) {
      builder.append("Draft");
      return;
    }
    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__instance__, "project"), "shortName", String.class, null));
    builder.append('-');
    final long numberInProject = (Long) PrimitiveAssociationSemantics.get(__instance__, "numberInProject", Long.class, null);
    if (numberInProject <= 0) {
      builder.append("???");
    } else {
      builder.append(numberInProject);
    }
  }

  /**
   * Finds the old and new duplicate target from removed versus current links. When the resident
   * user's vote was just removed, that vote is also removed from every cluster member holding it.
   * When the target changed, the old root, the new root (if there was an old target or the issue
   * had votes before) and this issue when it joined or left a chain are recounted. Voter changes
   * recount the root and this issue.
   */
  private void updateVotesForDuplicates(final Entity __instance__) {
    final Set<Entity> toRecount = new HashSet();
    final Entity oldDup = ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicatesUnflushed(AssociationSemantics.getRemovedLinks((TransientEntity) __instance__, "issueLinks2"), __instance__);
    final Entity newDup = ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicatesUnflushed(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(__instance__, "issueLinks2")), __instance__);
    if (QueryOperations.contains(AssociationSemantics.getRemovedLinks((TransientEntity) __instance__, "voters"), CurrentUserResidence.getResident()) && !(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(__instance__, "voters")), CurrentUserResidence.getResident()))) {
      final List<Entity> cluster = ListSequence.fromList(new ArrayList(20));
      ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).getDuplicateClusterUnflushed(cluster, __instance__);
      ListSequence.fromList(cluster).visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          if ((Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters"))).isNotEmpty() || !(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) issue, "voters")))) && Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters"))).contains(CurrentUserResidence.getResident())) {
            UndirectedAssociationSemantics.removeManyToMany(issue, "voters", "votedIssues", CurrentUserResidence.getResident());
            toRecount.add(issue);
          }
        }
      });
    }
    if (!(EntityOperations.equals(oldDup, newDup))) {
      if (!(EntityOperations.equals(oldDup, null))) {
        toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(oldDup, "Issue")).getRootDuplicate(oldDup));
      }
      if ((!(EntityOperations.equals(oldDup, null)) || (((Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) __instance__, "votes", Integer.class, null)) != 0)) && !(EntityOperations.equals(newDup, null))) {
        toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(newDup, "Issue")).getRootDuplicate(newDup));
      }
      if (EntityOperations.equals(newDup, null) || EntityOperations.equals(oldDup, null)) {
        toRecount.add(__instance__);
      }
    }
    if (EntityOperations.hasChanges((TransientEntity) __instance__, "voters")) {
      toRecount.add(this.getRootDuplicate(__instance__));
      toRecount.add(__instance__);
    }
    for (Entity issue : toRecount) {
      if (!(EntityOperations.equals(issue, null))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recountVotes(issue);
      }
    }
  }

  /**
   * Runs only when links changed. A cluster of one issue, the root alone, clears the root's value.
   * Otherwise every member gets root local id + 1, e.g. root local id 41 marks all members 42.
   */
  private void updateDuplicateCluster(Entity __instance__) {
    if (EntityOperations.hasChanges((TransientEntity) __instance__, "issueLinks2")) {
      List<Entity> cluster = ListSequence.fromList(new ArrayList(20));
      Entity root = getDuplicateClusterUnflushed(cluster, __instance__);
      if (QueryOperations.getSize(cluster) <= 1) {
        PrimitiveAssociationSemantics.set(root, "duplicateCluster", null, Long.class);
      } else {
        final long clusterId = root.getId().getLocalId();
        for (Entity issue : ListSequence.fromList(cluster)) {
          PrimitiveAssociationSemantics.set(issue, "duplicateCluster", clusterId + 1, Long.class); // 0 is reserved for non-duplicate
        }
      }
    }
  }

  /**
   * Removed issues are skipped. Existing issues get updated/updatedBy stamped only when a property
   * outside the bookkeeping list changed. Cluster and vote maintenance is skipped for drafts.
   */
  public void afterWorkflow(Entity __instance__) {
    if (EntityOperations.isRemoved(__instance__)) {
      return;
    }
    // Changes limited to these history, tag, vote, notification and cluster properties do not
    // count as a user update.
    if (!(EntityOperations.isNew(__instance__)) && EntityOperations.hasChangesExcepting((TransientEntity) __instance__, new String[]{"historyUpdated", "historyUpdatedBy", "projectTrace", "tags", "updated", "updatedBy", "voters", "votes", "notifiedUsers", "duplicateCluster"})) {
      this.update(__instance__);
    }
    IssueStateService.updateResolvedDateAndUntag(__instance__);
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isDraft(__instance__))) {
      updateDuplicateCluster(__instance__);
      updateVotesForDuplicates(__instance__);
    }
  }

  /**
   * Runs before flush: normalises summary and description, checks the permitted group against the
   * license, handles a project change, numbers newly reported issues, then checks non-emptyable
   * custom fields.
   */
  public void beforeWorkflow(Entity __instance__) {
    if (EntityOperations.isRemoved(__instance__)) {
      return;
    }
    boolean isNew = EntityOperations.isNew(__instance__);
    if (isNew || EntityOperations.hasChanges((TransientEntity) __instance__, "summary") || EntityOperations.hasChanges((TransientEntity) __instance__, "description")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).setSummaryAndDescription((String) PrimitiveAssociationSemantics.get(__instance__, "summary", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(__instance__, "description"), __instance__);
    }
    boolean projectChanged = EntityOperations.hasChanges((TransientEntity) __instance__, "project");
    boolean isDraft = this.isDraft(__instance__);
    if (!(PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.getToOne(__instance__, "permittedGroup")))) {
      throw (EntityOperations.isRemoved(__instance__) ? 
        new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to issue due to license restrictions")) :
        new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to issue due to license restrictions", (TransientEntity) __instance__))
      );
    }
    // On a project change: an empty draft simply gets the new project's defaults. A draft with
    // content that already existed keeps its values moved across. A reported issue also gets its
    // number from the new project. Comments always follow the project.
    if (projectChanged) {
      if (isDraft) {
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).isEmptySummaryAndDescription(__instance__)) {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).setDefaultCustomFieldValues(__instance__);
        } else if (!(isNew)) {
          clearFieldsOnMovedIssue(__instance__);
        }
      } else if (!(isNew)) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(__instance__, "Issue")).clearFieldsOnMovedIssue(__instance__);
        this.assignIssueNumberToMovedIssue(__instance__);
      }
      moveComments(__instance__);
    }
    // Numbers an issue that is not a draft, is new or just left draft state, and still has number
    // 0; a number already set, e.g. by createIssueWithNumberInProject, is kept.
    if (!(isDraft) && (isNew || EntityOperations.hasChanges((TransientEntity) __instance__, "draftOwner")) && (Long) PrimitiveAssociationSemantics.get(__instance__, "numberInProject", Long.class, null) == 0) {
      this.resetNumberInProject(__instance__);
    }
    this.checkNotNullableCustomFields(__instance__);
    IssueStateService.updateResolvedDateAndUntag(__instance__);
  }

  /**
   * Throws on the first field of the current project that may not be empty but has no value,
   * naming that field's prototype.
   */
  private void checkNotNullableCustomFields(final Entity __instance__) {
    for (final Entity notNullableCf : Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new And(new LinkEqual("project", AssociationSemantics.getToOne(__instance__, "project")), new UnaryNot(new PropertyEqual("canBeEmpty", Boolean.TRUE)))))) {
      if (Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(notNullableCf, "prototype"), "CustomFieldPrototype")).getValues(__instance__, AssociationSemantics.getToOne(notNullableCf, "prototype"))).isEmpty()) {
        throw (EntityOperations.isRemoved(__instance__) ? 
          new ConstraintsValidationException(new UserConstraintValidationException("can't have empty value for field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(notNullableCf, "prototype"), "name", String.class, null))) :
          new ConstraintsValidationException(new UserConstraintValidationException("can't have empty value for field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(notNullableCf, "prototype"), "name", String.class, null), (TransientEntity) __instance__))
        );
      }
    }
  }

  /**
   * Sets each aggregated comment's project. When there was at least one, comments linked by
   * threadIssue are updated as well.
   */
  private void moveComments(Entity __instance__) {
    boolean hasComments = false;
    for (Entity comment : new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(__instance__, "comments"))) {
      DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(__instance__, "project"));
      hasComments = true;
    }
    if (hasComments) {
      for (Entity comment : Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", __instance__)))) {
        DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(__instance__, "project"));
      }
    }
  }

  public static Entity constructor(Entity reporter, Entity assignee, Entity project) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(reporter, assignee, project, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity reporter, Entity project) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(reporter, project, __ENTITY_TYPE__);
  }

  private static Entity constructor(Entity copy) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  /**
   * Resolves an id string. A cached entity id is accepted only when the entity is not removed both
   * in the persistent store and in the current session, and is evicted otherwise. On a miss it
   * parses "SHORTNAME-N", looks up the issue by project and number, then by a matching IssueKey
   * for issues moved out of that project.
   */
  public static Entity fromId(String id) {
    if (id == null) {
      return null;
    }

    Entity result = null;

    //get from cache
    ObjectCache<String, EntityId> idCache = (ObjectCache<String, EntityId>)ServiceLocator.getBean("issueIdCache");
    EntityId resultId;
    // Every read and write of the shared id cache is done while holding the cache's monitor.
    synchronized (idCache) {
      resultId = idCache.tryKey(id);
    }
    if (resultId != null) {
      //see if it exists in persistent store and not removed
      Entity entity = ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEntity(resultId);
      if (!EntityOperations.isRemoved(entity)) {
        //see if it exists in current session and not removed
        entity = DnqUtils.getCurrentTransientSession().getEntity(resultId);
        if (!EntityOperations.isRemoved(entity)) {
          //set result
          result = DnqUtils.cast(entity, "Issue");
        } else {
          removeIssueFromCache(idCache, id);
        }
      } else {
        //else remove from cache
        removeIssueFromCache(idCache, id);
      }
    }

    //if not previously cached or removed from cache
    if (EntityOperations.equals(result, null)) {
      // "ABC-12" splits into "ABC" and "12". A string without a hyphen gives fewer than two parts
      // and yields null.
      String[] _id = id.split("-");
      if (_id.length < 2) {
        return null;
      }
      Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", _id[0])));
      if (EntityOperations.equals(project, null)) {
        return null;
      }
      // Non-numeric or non-positive numbers yield null; parseNumberInProject returns -1 for text
      // that is not a number.
      long numberInProject = parseNumberInProject(_id[1]);
      if (numberInProject < 1) {
        return null;
      }
      result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject))));
      if (EntityOperations.equals(result, null)) {
        //maybe it's outdated id in the projects where the issue was moved
        Entity key = QueryOperations.getFirst(QueryOperations.query(null, "IssueKey", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject))));
        if (!EntityOperations.equals(key, null)) {
          result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new LinkEqual("projectTrace", key)));
        }
      }
      if (!EntityOperations.equals(result, null)) {
        //put in a cache
        synchronized (idCache) {
          // Caches the found id only when no entry exists yet, so a concurrent lookup that cached
          // first is not overwritten.
          if (idCache.getObject(id) == null) {
            idCache.cacheObject(id, result.getId());
          }
        }
      }
    }

    return result;
  }

  private static void removeIssueFromCache(ObjectCache<String, EntityId> idCache, String id) {
    //remove bad Issue from the cache
    synchronized (idCache) {
      idCache.remove(id);
    }
  }

  /**
   * Keeps only issues without a draftOwner.
   */
  public static Iterable<Entity> removeDrafts(Iterable<Entity> issues) {
    return QueryOperations.query(issues, "Issue", new LinkEqual("draftOwner", null));
  }

  /**
   * Prefix search without permission checks or ordering. "ABC-1" searches projects named exactly
   * ABC by number prefix 1. "ABC" or "AB" returns all issues of projects whose shortName starts
   * with it. "12" searches by number prefix in the preferable project, or in every project when
   * none is given.
   */
  public static Iterable<Entity> getIssuesByPrefixUnsecuredUnsorted(String prefix, Entity preferableProject) {
    Iterable<Entity> result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    if (prefix == null) {
      return result;
    }
    String[] prefixes = prefix.split("-");
    if (prefixes.length == 0) {
      return result;
    }
    // String.split drops trailing empty strings, so "ABC-" yields one part and takes the
    // shortName-prefix branch.
    if (prefix.indexOf("-") != -1 && prefixes.length != 1) {
      Iterable<Entity> projects = QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0]));
      if (QueryOperations.isEmpty(projects)) {
        return result;
      }
      long numberInProject = parseNumberInProject(prefixes[1]);
      if (numberInProject <= 0) {
        return result;
      }
      for (Entity p : Sequence.fromIterable(projects)) {
        result = QueryOperations.concat(result, ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).getIssuesByNumberPrefix(numberInProject, p));
      }
    } else {
      long numericPrefix = parseNumberInProject(prefixes[0]);
      if (numericPrefix <= 0) {
        for (Entity p : Sequence.fromIterable(QueryOperations.query(null, "Project", new PropertyStartsWith("shortName", prefixes[0])))) {
          result = QueryOperations.concat(result, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")));
        }
      } else {
        for (Entity p : Sequence.fromIterable(EntityOperations.equals(preferableProject, null) ? QueryOperations.queryGetAll("Project") : QueryOperations.<Entity>singleton(preferableProject))) {
          result = QueryOperations.concat(result, ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).getIssuesByNumberPrefix(numericPrefix, p));
        }
      }
    }
    return result;
  }

  /**
   * Any parse failure, including null or text that is not a number, gives -1, which callers treat
   * as "no number".
   */
  private static long parseNumberInProject(String numStr) {
    try {
      return Long.parseLong(numStr);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Walks the reversed history list, grouping consecutive versions by the same user whose history
   * time is within the notification wait of the group's first version. Only the last version of
   * each closed group is added, and the group that reaches the live issue is never added. Example
   * with a 60 s wait: versions at 0, 30 and 90 s, live issue at 200 s, give the versions at 30 and
   * 90.
   */
  public static List<Entity> getMergedHistory(Entity issue, List<Entity> historyList) {
    Iterator<Entity> i = Sequence.fromIterable(QueryOperations.reverse(historyList)).iterator();
    List<Entity> mergedHistory = ListSequence.fromList(new ArrayList<Entity>());
    if (i.hasNext()) {
      Entity prev = i.next();
      for (Entity next = prev; ; ) {
        Long prevHistoryUpdated = ((IssueImpl) DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdated(prev);
        Entity prevHistoryUpdatedBy = ((IssueImpl) DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdatedBy(prev);
        boolean last;
        do {
          last = !i.hasNext();
          Entity prevNext = next;
          if (last) {
            next = issue;
          } else {
            next = i.next();
          }
          // The gap is measured from the group's first version (prev), not from the previous
          // version, so a slow chain of edits still breaks into groups.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(next) - prevHistoryUpdated < NotificationJobProcessor.getTimeToWaitBeforeSend() &&
            EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdatedBy(next), prevHistoryUpdatedBy)) {
            if (last) {
              return mergedHistory;
            }
          } else {
            ListSequence.fromList(mergedHistory).addElement(prevNext);
            if (last) {
              return mergedHistory;
            }
            prev = next;
            break;
          }
        } while (true);
      }
    } else {
      return mergedHistory;
    }
  }

  /**
   * Same grouping as getMergedHistory, but each added item carries the timestamp of its group's
   * first version. The final group is added ending in the live issue itself, so the current state
   * appears as the last item.
   */
  public static List<HistoryItemWithTimestamp> getMergedHistory2(Entity issue) {
    Iterator<Entity> i = Sequence.fromIterable(QueryOperations.reverse(EntityOperations.getHistory(issue))).iterator();
    List<HistoryItemWithTimestamp> mergedHistory = ListSequence.fromList(new ArrayList<HistoryItemWithTimestamp>());
    if (i.hasNext()) {
      Entity prev = i.next();
      for (Entity next = prev; ; ) {
        Long prevHistoryUpdated = ((IssueImpl) DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdated(prev);
        Entity prevHistoryUpdatedBy = ((IssueImpl) DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdatedBy(prev);
        long timestamp = -1;
        do {
          boolean last = !i.hasNext();
          Entity prevNext = next;
          if (last) {
            next = issue;
          } else {
            next = i.next();
          }
          final Long nextHistoryUpdated = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(next);
          if (nextHistoryUpdated - prevHistoryUpdated < NotificationJobProcessor.getTimeToWaitBeforeSend() &&
            EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdatedBy(next), prevHistoryUpdatedBy)) {
            if (last) {
              // When the live issue merges into the open group, it is added with the group's start
              // time rather than its own.
              ListSequence.fromList(mergedHistory).addElement( new HistoryItemWithTimestamp(next, (timestamp > 0) ? timestamp : prevHistoryUpdated));
              return mergedHistory;
            } else if (timestamp <= 0) {
              timestamp = prevHistoryUpdated;
            }
          } else {
            ListSequence.fromList(mergedHistory).addElement( new HistoryItemWithTimestamp(prevNext, (timestamp > 0) ? timestamp : prevHistoryUpdated));
            timestamp = -1;
            if (last) {
              // When the live issue starts its own group, it is added with its own history
              // timestamp after the group before it.
              ListSequence.fromList(mergedHistory).addElement( new HistoryItemWithTimestamp(next, nextHistoryUpdated));
              return mergedHistory;
            }
            prev = next;
            break;
          }
        } while (true);
      }
    } else {
      return mergedHistory;
    }
  }

  /**
   * Issues that have at least one attachment.
   */
  public static Iterable<Entity> getIssuesWithAttachments() {
    return QueryOperations.query(null, "Issue", new LinkNotNull("attachments"));
  }

  /**
   * Passing false disables update stamping for the current thread only. Passing true removes the
   * thread-local value, which isUpdateEnabled reads as enabled.
   */
  public static void setUpdateEnabled(boolean value) {
    if (value) {
      DISABLE_UPDATE.remove();
    } else {
      DISABLE_UPDATE.set(Boolean.TRUE);
    }
  }

  public static boolean isUpdateEnabled() {
    Boolean b = DISABLE_UPDATE.get();
    return b == null || !b;
  }

  /**
   * Creates an issue with the default assignee logic and numbers it at once, so beforeWorkflow
   * later leaves the number alone.
   */
  public static Entity createIssueWithNumberInProject(Entity reporter, Entity project) {
    final Entity issue = constructor(reporter, null, project);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).resetNumberInProject(issue);
    return issue;
  }

  /**
   * Creates an issue reported by the owner and links it one-to-one as that owner's draft, which
   * makes isDraft true until draftOwner is cleared.
   */
  public static Entity createDraft(Entity owner, Entity project) {
    final Entity issue = constructor(owner, project);
    UndirectedAssociationSemantics.setOneToOne(issue, "draftOwner", "draft", owner);
    return issue;
  }

  /**
   * Drafts of the given project, i.e. its issues with a draftOwner set.
   */
  public static Iterable<Entity> getDrafts(Entity _project) {
    return QueryOperations.query(null, "Issue", new And(new LinkEqual("project", _project), new UnaryNot(new LinkEqual("draftOwner", null))));
  }

  // helper methods

  private static boolean nullSafeEquals(final Object o1, final Object o2) {
    // True when both values are null or o1.equals(o2); nullSafeEquals2 and nullSafeEquals3 apply
    // the same rule.
    return o1 != null ? o1.equals(o2) : o2 == null;
  }

  private static boolean nullSafeEquals2(final Object o1, final Object o2) {
    return o1 != null ? o1.equals(o2) : o2 == null;
  }

  private static boolean nullSafeEquals3(final Object o1, final Object o2) {
    return o1 != null ? o1.equals(o2) : o2 == null;
  }

  private static boolean nullSafeNotEquals(final Object o1, final Object o2) {
    // Negation of the null-safe equality: true when exactly one value is null or equals reports a
    // difference.
    return o1 != null ? !o1.equals(o2) : o2 != null;
  }

  // static fields

  protected static Log log = LogFactory.getLog(IssueImpl.class);
}
