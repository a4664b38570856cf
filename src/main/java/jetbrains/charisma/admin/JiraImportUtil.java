/*
 * Imports one project from a remote issue tracker, reached through JiraSoapClient, into local
 * entities. It brings over the project settings, security, subsystems, versions and custom fields,
 * then the issues with their comments, attachments, versions, voters and custom-field values, and
 * last the issue links and subtask parents. findOrCreateProject drives the flow, and the private
 * helpers each map one remote aspect onto an entity inside the current transient session, many
 * calling intermediateCommit as they go. Remote objects are matched to local ones by a stored
 * jiraId, by name or by project shortName, so a rerun updates existing data rather than
 * duplicating it.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.ownedEnum.MultiOwnedFieldType;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldImpl;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteAttachment;
import jetbrains.charisma.jira.client.soap.RemoteComment;
import jetbrains.charisma.jira.client.soap.RemoteComponent;
import jetbrains.charisma.jira.client.soap.RemoteCustomField;
import jetbrains.charisma.jira.client.soap.RemoteCustomFieldValue;
import jetbrains.charisma.jira.client.soap.RemoteIssue;
import jetbrains.charisma.jira.client.soap.RemoteIssueLink;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemotePriority;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteResolution;
import jetbrains.charisma.jira.client.soap.RemoteStatus;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.jira.client.soap.RemoteVersion;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

/**
 * Holder of import helpers; apart from the constructor and getOrCreateJiraIntegrationSettings
 * every member is static, and the only shared state is the logger.
 */
public class JiraImportUtil {

  /**
   * Name of the custom-field prototype that receives component names when the project's own
   * subsystem field holds a single value; it also forms the fallback bundle name, e.g. project
   * "Web" gives bundle "Web JiraSubsystems".
   */
  private static final String SUBSYSTEMS_CUSTOM_FIELD = "JiraSubsystems";

  protected static Log log = LogFactory.getLog(JiraImportUtil.class);

  public JiraImportUtil() {
  }

  /**
   * Returns the first JiraIntegrationSettings entity, constructing one when none exists, so an
   * empty database still yields a settings entity; if several exist, whichever the query returns
   * first wins.
   */
  public Entity getOrCreateJiraIntegrationSettings() {
    Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("JiraIntegrationSettings"));
    if (EntityOperations.<Entity>equals(result, null)) {
      return JiraIntegrationSettingsImpl.constructor();
    }
    return result;
  }

  /**
   * Compares the current thread's id with the id reported by the jiraSoapAsyncProcessor bean, so
   * it is true only on that processor's thread.
   */
  public static boolean isJiraImportingThread() {
    return ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).getId() == Thread.currentThread().getId();
  }

  /**
   * Runs a full import of one remote project and returns the local Project entity. The work is
   * split into phases: project setup, per-issue import, next issue number, link pass and final
   * flags. Each phase gets its own session when no outer session exists. setProgress receives a
   * readable line before each phase and each issue. Any throwable is rethrown, wrapped in
   * RuntimeException when it is checked.
   */
  public static Entity findOrCreateProject(final RemoteProject project, final _FunctionTypes._void_P1_E0<? super String> setProgress, final JiraImportSettings importSettings, final JiraSoapClient client) throws Exception {

    String projectName = project.getName();
    String key = project.getKey();

    if (log.isDebugEnabled()) {
      log.debug("Find or create project [" + projectName + "]");
    }

    Set<String> restrictedIssueTypes = (importSettings.getRestrictedIssueTypes());
    Entity currentUser = importSettings.getCurrentUser();
    {
      // convert user typed restricted issue types
      // to identifiers
      RemoteIssueType[] remoteIssueTypes = client.getIssueTypes();
      // Replaces each user-typed type name in the restricted set with the trimmed id of the remote
      // type of that name, because issues are filtered by type id later; e.g. a name "Epic" whose
      // remote id is "6" leaves "6" in the set. Names matching no remote type stay as typed and
      // filter nothing. The set obtained from the settings is edited directly.
      for (RemoteIssueType rit : remoteIssueTypes) {

        String typeName = rit.getName();
        typeName = StringUtils.trim(typeName);
        if (SetSequence.fromSet(restrictedIssueTypes).contains(typeName)) {
          SetSequence.fromSet(restrictedIssueTypes).addElement(StringUtils.trim(rit.getId()));
          SetSequence.fromSet(restrictedIssueTypes).removeElement(typeName);
        }
      }

    }
    Entity result = null;
    try {
      // Session pattern used throughout this method: a session is owned only when none is current
      // at entry. The owner aborts it on any throwable and commits it in finally, while a joined
      // outer session is left for its caller to end.
      boolean ownTransaction = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession _transientStoreSession_0 = DnqUtils.beginTransientSession("findOrCreateProject_0");
      try {
        // The lead is resolved before the project so it can be stored as leader; a null lead login
        // yields a null leader.
        Entity leader = findOrCreateUser(project.getLead(), client);
        // Projects are matched by shortName equal to the remote key, so a reimport renames the
        // existing project instead of creating a second one.
        result = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "Project", new PropertyEqual("shortName", key)));
        if (EntityOperations.<Entity>equals(result, null)) {
          result = ProjectImpl.constructor(projectName, key, currentUser);
        } else {
          PrimitiveAssociationSemantics.<String>set(result, "name", projectName, String.class);
        }
        String description = project.getDescription();
        PrimitiveAssociationSemantics.<String>set(result, "description", (StringUtils.isEmpty(description) ? null : description), String.class);
        DirectedAssociationSemantics.<Entity>setToOne(result, "leader", leader);
        // Both flags are raised and committed before any slow work. needsToContinueImport is
        // cleared only after the link pass succeeds, while isBeingImported is cleared in the outer
        // finally even on failure, so a failed run leaves needsToContinueImport set.
        PrimitiveAssociationSemantics.<Boolean>set(result, "needsToContinueImport", true, Boolean.class);
        PrimitiveAssociationSemantics.<Boolean>set(result, "isBeingImported", true, Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The leader becomes an individual assignee of a new project, or of an existing one where
        // it is not yet among the assignees, so repeated imports do not add it twice.
        if (EntityOperations.<Entity>isNew(result) || !(QueryOperations.<Entity>contains(IssueAssigneeService.getAssignees(result), leader))) {
          IssueAssigneeService.addIndividualAssignee(result, leader);
        }
        setProgress.invoke("Importing security settings of project " + projectName);
        JiraSecurityImportUtil.importProjectSecurity(project, importSettings.getImportSecurity(), client);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        setProgress.invoke("Importing subsystems of project " + projectName);
        RemoteComponent[] components = client.getComponents(key);
        Entity subsystemField = IssueSubsystemService.getSubsystemField(result, true);
        int i = 0;
        Entity subsystemsBundle = null;
        // Components become subsystems only when the subsystem field is bundle-backed; an owned
        // bundle found there is remembered so the fallback field below can reuse it.
        if (DnqUtils._instanceOf(subsystemField, "BundleProjectCustomField")) {
          Entity bundle = AssociationSemantics.<Entity>getToOne(DnqUtils.cast(subsystemField, "BundleProjectCustomField"), "bundle");

          if (DnqUtils._instanceOf(bundle, "OwnedFieldBundle")) {
            subsystemsBundle = DnqUtils.cast(bundle, "OwnedFieldBundle");
          }
          for (i = 0; i < components.length; i++) {
            String subsystemName = components[i].getName();
            // Tagging and the quiet commit happen only when createSubsystem reports true, so
            // components already present as subsystems are not tagged again here.
            if (IssueSubsystemService.createSubsystem(result, subsystemName, AssociationSemantics.<Entity>getToOne(result, "leader"))) {
              if (importSettings.getComponentsAsTags()) {
                createSubsystemTag(subsystemName, leader, result);
              }
              DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
            }
          }
        }
        // The JiraSubsystems multi-value field is used only when components exist, tags were not
        // requested, and the project's subsystem field takes a single value, so issues with
        // several components can still hold every name.
        if ((components.length > 0) && !(importSettings.getComponentsAsTags()) && !((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(IssueSubsystemService.getSubsystemField(result, false), "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<Entity>getToOne(IssueSubsystemService.getSubsystemField(result, false), "prototype"))) {
          setProgress.invoke("Importing subsystems of project as custom fields" + projectName);
          Entity field = ((MultiOwnedFieldType) ServiceLocator.getBean("multiOwnedFieldType")).getProjectCustomField(result, ((MultiOwnedFieldType) ServiceLocator.getBean("multiOwnedFieldType")).getPrototype(SUBSYSTEMS_CUSTOM_FIELD));
          // A missing bundle is filled with the remembered owned subsystem bundle if there is one.
          // Otherwise an OwnedFieldBundle named after the project is used, looked up by that name
          // first so reruns reuse it.
          if (EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(field, "bundle"), null)) {
            if (!(EntityOperations.<Entity>equals(subsystemsBundle, null))) {
              DirectedAssociationSemantics.<Entity>setToOne(field, "bundle", subsystemsBundle);
            } else {
              String bundleName = PrimitiveAssociationSemantics.<String>get(result, "name", String.class, "<undefined>") + " " + SUBSYSTEMS_CUSTOM_FIELD;
              Entity bundle = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "OwnedFieldBundle", new PropertyEqual("name", bundleName)));
              if (EntityOperations.<Entity>equals(bundle, null)) {
                bundle = OwnedFieldBundleImpl.constructor(bundleName);
              }
              DirectedAssociationSemantics.<Entity>setToOne(field, "bundle", bundle);
            }

          }
          DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
          // New owned fields get ordinals after the existing children, offset by the component
          // index: with 3 children present, the component at index 2 gets ordinal 5. Components
          // whose names already exist are skipped, which can leave gaps in the numbering.
          int bundleSize = (int) AssociationSemantics.getToManySize(AssociationSemantics.<Entity>getToOne(field, "bundle"), "children");
          for (i = 0; i < components.length; i++) {
            String subsystemName = components[i].getName();
            Entity current = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(field, "bundle"), "children")), "Field", new PropertyEqual("name", subsystemName)));
            if (EntityOperations.<Entity>equals(current, null)) {
              OwnedFieldImpl.constructor(DnqUtils.cast(AssociationSemantics.<Entity>getToOne(field, "bundle"), "OwnedFieldBundle"), subsystemName, bundleSize + i);
            }
          }
          DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
        }

        // Versions and custom fields must be in place before issues, because the issue helpers
        // look up versions by name and custom fields by prototype jiraId.
        setProgress.invoke("Importing versions of project " + projectName);
        importProjectVersions(result, project, client);
        DnqUtils.getCurrentTransientSession().quietIntermediateCommit();
        setProgress.invoke("Importing custom fields of project" + projectName);
        importProjectCustomFields(result, project, client);
      } catch (Throwable ex) {
        if (ownTransaction) {
          TransientStoreUtil.abort(ex, _transientStoreSession_0);
        }
        throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
      } finally {
        if (ownTransaction) {
          TransientStoreUtil.commit(_transientStoreSession_0);
        }
      }

      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      // Pairs with the addIgnoreThread call above; the removal sits in the matching finally, so a
      // failure during the issue phases still restores business rules for this thread.
      try {
        setProgress.invoke("Importing issues of project " + projectName);
        // Tracks the highest number seen in issue keys, starting at 1, and is also passed to
        // getIssues; e.g. keys ABC-3, ABC-17 and ABC-9 leave 17, which is then stored on the
        // project.
        long nextIssueNumber = 1;
        final Iterable<RemoteIssue> issues;
        // A configured single issue id narrows the import to that one issue, or to nothing if the
        // client returns null for it.
        if (StringUtils.isNotEmpty(importSettings.getIssueId())) {
          RemoteIssue remoteIssue = client.getIssue(importSettings.getIssueId());
          issues = (remoteIssue == null ? Sequence.<RemoteIssue>fromIterable(Collections.<RemoteIssue>emptyList()) : Sequence.<RemoteIssue>singleton(remoteIssue));
        } else {
          issues = client.getIssues(project, nextIssueNumber);
        }
        if (log.isInfoEnabled()) {
          log.info("Import issues");
        }
        // Keys of issues created or changed in the first pass. Only these get their links and
        // parent rebuilt in the second pass, because findOrCreateIssue removed their outward
        // links.
        final Set<String> newOrChanged = SetSequence.fromSet(new HashSet<String>());
        for (RemoteIssue ri : Sequence.fromIterable(issues)) {
          final String issueKey = ri.getKey();
          setProgress.invoke("Importing issues of project " + projectName + ": " + issueKey);
          if (log.isInfoEnabled()) {
            log.info("Import issue [" + issueKey + "]");
          }
          // Each issue runs in its own session when none is current, so one issue's changes are
          // committed before the next is processed.
          ownTransaction = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession _transientStoreSession_3 = DnqUtils.beginTransientSession("findOrCreateProject_1");
          try {
            // An issue is skipped when its trimmed type id is in the restricted set, which by now
            // holds ids rather than names.
            if (!(SetSequence.fromSet(restrictedIssueTypes).contains(StringUtils.trim(ri.getType())))) {
              final Tuples._2<Boolean, Entity> updated_issue = findOrCreateIssue(result, ri, client, importSettings, true);
              Entity issue = updated_issue._1();
              // Only a non-null issue with a true flag counts as changed; an existing issue whose
              // remote updated time is not later than the stored one comes back with false.
              if (!(EntityOperations.<Entity>equals(issue, null)) && updated_issue._0()) {
                SetSequence.fromSet(newOrChanged).addElement(issueKey);
              }
            }
          } catch (Throwable ex) {
            if (ownTransaction) {
              TransientStoreUtil.abort(ex, _transientStoreSession_3);
            }
            throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
          } finally {
            if (ownTransaction) {
              TransientStoreUtil.commit(_transientStoreSession_3);
            }
          }

          // Takes the part after the first dash as the number, e.g. key ABC-42 gives 42; the
          // maximum includes restricted and unchanged issues too.
          int nextNumber = Integer.parseInt(ri.getKey().split("-")[1]);
          if (nextIssueNumber < nextNumber) {
            nextIssueNumber = nextNumber;
          }
        }
        // The next issue number is stored in a session of its own after all issues are in, so
        // local numbering continues after the highest imported key.
        ownTransaction = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession _transientStoreSession_5 = DnqUtils.beginTransientSession("findOrCreateProject_2");
        try {
          ((ProjectImpl) DnqUtils.getPersistentClassInstance(result, "Project")).setNextIssueNumber(nextIssueNumber, result);
        } catch (Throwable ex) {
          if (ownTransaction) {
            TransientStoreUtil.abort(ex, _transientStoreSession_5);
          }
          throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
        } finally {
          if (ownTransaction) {
            TransientStoreUtil.commit(_transientStoreSession_5);
          }
        }
        if (log.isInfoEnabled()) {
          log.info("Import issue links");
        }
        // Second pass over the same issue sequence; issues outside newOrChanged were not altered
        // in the first pass, so their existing links stay as they are.
        for (RemoteIssue ri : Sequence.fromIterable(issues)) {
          String issueKey = ri.getKey();
          if (!(SetSequence.fromSet(newOrChanged).contains(issueKey))) {
            continue;
          }

          setProgress.invoke("Importing issue links: " + issueKey);
          if (log.isInfoEnabled()) {
            log.info("Import links for issue [" + issueKey + "]");
          }

          ownTransaction = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession _transientStoreSession_6 = DnqUtils.beginTransientSession("findOrCreateProject_3");
          try {
            // With update false an existing issue is returned untouched; the continue below still
            // runs the finally, which commits an owned session.
            final Tuples._2<Boolean, Entity> readonly_issue = findOrCreateIssue(result, ri, client, importSettings, false);
            Entity issue = readonly_issue._1();
            if (EntityOperations.<Entity>equals(issue, null)) {
              continue;
            }
            RemoteIssueLink[] inwardLinks = client.getInwardLinks(ri);
            RemoteIssueLink[] outwardLinks = client.getOutwardLinks(ri);
            // Links whose other end has no local issue with that jiraId, or whose type
            // getJIRALinkType cannot map, are skipped rather than failing the issue.
            if ((inwardLinks.length > 0) || (outwardLinks.length > 0)) {
              for (int i = 0; i < inwardLinks.length; i++) {
                RemoteIssueLink link = inwardLinks[i];
                Entity source = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "Issue", new PropertyEqual("jiraId", StringUtils.trim(link.getSourceId()))));
                if (EntityOperations.<Entity>equals(source, null)) {
                  continue;
                }
                Entity linkType = IssueLinkTypeImpl.getJIRALinkType(link.getLinkTypeId());
                if (!(EntityOperations.<Entity>equals(linkType, null))) {
                  ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).linkWithSource(source, linkType, issue);
                }
              }
              // Outward links are recreated from this issue's side with linkWithTarget, replacing
              // those findOrCreateIssue removed.
              for (int i = 0; i < outwardLinks.length; i++) {
                RemoteIssueLink link = outwardLinks[i];
                Entity target = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "Issue", new PropertyEqual("jiraId", StringUtils.trim(link.getDestinationId()))));
                if (EntityOperations.<Entity>equals(target, null)) {
                  continue;
                }
                Entity linkType = IssueLinkTypeImpl.getJIRALinkType(link.getLinkTypeId());
                if (!(EntityOperations.<Entity>equals(linkType, null))) {
                  ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).linkWithTarget(target, linkType, issue);
                }
              }
            }
            // If the parent has no local issue yet, this call creates it, because the update flag
            // matters only for issues that already exist; the child is then put under the parent's
            // subtasks and marked as a task.
            RemoteIssue parentIssue = client.getParent(ri);
            if (parentIssue != null) {
              final Tuples._2<Boolean, Entity> readonly_parent = findOrCreateIssue(result, parentIssue, client, importSettings, false);
              Entity parent = readonly_parent._1();
              if (!(EntityOperations.<Entity>equals(parent, null))) {
                UndirectedAssociationSemantics.setManyToOne(parent, "subtasks", "metaIssue", issue);
                IssueTypeService.setTask(issue);
              }
            }
          } catch (Throwable ex) {
            if (ownTransaction) {
              TransientStoreUtil.abort(ex, _transientStoreSession_6);
            }
            throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
          } finally {
            if (ownTransaction) {
              TransientStoreUtil.commit(_transientStoreSession_6);
            }
          }

        }
        // needsToContinueImport is cleared only here, after both passes finished without an
        // exception.
        ownTransaction = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession _transientStoreSession_7 = DnqUtils.beginTransientSession("findOrCreateProject_4");
        try {
          PrimitiveAssociationSemantics.<Boolean>set(result, "needsToContinueImport", false, Boolean.class);
        } catch (Throwable ex) {
          if (ownTransaction) {
            TransientStoreUtil.abort(ex, _transientStoreSession_7);
          }
          throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
        } finally {
          if (ownTransaction) {
            TransientStoreUtil.commit(_transientStoreSession_7);
          }
        }

      } finally {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      // Runs whether or not the import succeeded and clears isBeingImported on any project that
      // was found or created; if the failure came before the project lookup, result is still null
      // and nothing changes.
      boolean ownTransaction = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession _transientStoreSession_8 = DnqUtils.beginTransientSession("findOrCreateProject_5");
      try {
        if (!(EntityOperations.<Entity>equals(result, null))) {
          PrimitiveAssociationSemantics.<Boolean>set(result, "isBeingImported", false, Boolean.class);
        }
      } catch (Throwable ex) {
        if (ownTransaction) {
          TransientStoreUtil.abort(ex, _transientStoreSession_8);
        }
        throw ex instanceof RuntimeException ? ((RuntimeException) ex) : new RuntimeException(ex);
      } finally {
        if (ownTransaction) {
          TransientStoreUtil.commit(_transientStoreSession_8);
        }
      }

    }
    // Reached only on success; every failure path above rethrows.
    return result;
  }

  // Complex actions
  private static void importProjectVersions(Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    int i;
    // Creates a fixed version for each remote version whose trimmed name is not yet among the
    // project's versions, copying the release date, released and archived flags; existing versions
    // keep their settings, and a null release date stays null.
    RemoteVersion[] versions = client.getProjectVersions(remoteProject);
    for (i = 0; i < versions.length; i++) {
      RemoteVersion rv = versions[i];
      Calendar releaseDate = rv.getReleaseDate();
      String versionName = StringUtils.trim(rv.getName());
      if (QueryOperations.isEmpty(QueryOperations.<Entity>query(IssueVersionsService.getProjectVersions(project), "Field", new PropertyEqual("name", versionName)))) {
        IssueVersionsService.createFixedProjectVersion(project, versionName, "no description", (releaseDate == null ? null : DateTimeOperations.convert(releaseDate)), rv.isReleased(), rv.isArchived());
      }
    }
  }

  /**
   * Maps each remote custom field onto a prototype and a project field, with business rules off
   * for this thread until the finally. A prototype with a matching jiraId is reused; otherwise a
   * new one is created with a type from detectCustomFieldType. A bundle-backed field with no
   * bundle gets a uniquely named new one, and the remote options are added. Each field ends with
   * an intermediateCommit, so earlier fields persist if a later one fails.
   */
  private static void importProjectCustomFields(Entity project, RemoteProject remoteProject, JiraSoapClient client) throws Exception {
    int i;
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      RemoteCustomField[] customFields = client.getCustomFields(remoteProject);
      for (i = 0; i < customFields.length; i++) {
        RemoteCustomField cf = customFields[i];
        Entity prototype = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "CustomFieldPrototype", new PropertyEqual("jiraId", StringUtils.trim(cf.getId()))));
        if (!(EntityOperations.<Entity>equals(prototype, null))) {
          Entity youTrackField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);

          if (DnqUtils._instanceOf(youTrackField, "BundleProjectCustomField")) {
            Entity bundleProjectCustomField = DnqUtils.cast(youTrackField, "BundleProjectCustomField");
            if (EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(bundleProjectCustomField, "bundle"), null)) {
              BundleCustomFieldType fieldType = (BundleCustomFieldType) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
              DirectedAssociationSemantics.setToOne(bundleProjectCustomField, "bundle", fieldType.createBundle(UniqueBundleNameUtil.generateUniqueBundleName(bundleProjectCustomField, null)));
            }
            // Options are merged, not replaced: updateBundleOptions adds only names missing from
            // the bundle.
            updateBundleOptions(DnqUtils.cast(AssociationSemantics.getToOne(bundleProjectCustomField, "bundle"), "EnumFieldsBundle"), cf);
          }
        } else {
          String name = cf.getName();
          // When a local prototype already holds this name, the remote id is appended, e.g. field
          // "Severity" with id "42" becomes "Severity_42", keeping prototype names distinct.
          if (!(EntityOperations.<Entity>equals(CustomFieldPrototypeImpl.findPrototype(cf.getName()), null))) {
            name = name + "_" + cf.getId();
          }
          prototype = CustomFieldPrototypeImpl.constructor(name, detectCustomFieldType(cf));
          // The stored jiraId is how later runs and getIssueCustomFields find this prototype
          // again.
          PrimitiveAssociationSemantics.<String>set(prototype, "jiraId", StringUtils.trim(cf.getId()), String.class);
          Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
          CustomFieldType fieldType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
          if (fieldType instanceof BundleCustomFieldType) {
            Entity bundle = ((BundleCustomFieldType) fieldType).createBundle(UniqueBundleNameUtil.generateUniqueBundleName(field, null));
            DirectedAssociationSemantics.setToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle", bundle);
            updateBundleOptions(bundle, cf);
          }
        }
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Multi-valued remote fields become enums: multi-value when multiSettable, single-value
   * otherwise. Else the lowercased type text is checked for "date", then "number", then "text" or
   * "string", and anything else stays read-only. The order matters: a type containing both "date"
   * and "number" becomes a date field.
   */
  private static CustomFieldType detectCustomFieldType(RemoteCustomField remoteField) {
    CustomFieldType type = (ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType");
    if (remoteField.isMultiValued()) {
      if (remoteField.isMultiSettable()) {
        type = (MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType");
      } else {
        type = (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
      }
    } else if (remoteField.getType().toLowerCase().contains("date")) {
      type = (DateFieldType) ServiceLocator.getBean("dateFieldType");
    } else if (remoteField.getType().toLowerCase().contains("number")) {
      type = (IntegerFieldType) ServiceLocator.getBean("integerFieldType");
    } else if (remoteField.getType().toLowerCase().contains("text") || remoteField.getType().toLowerCase().contains("string")) {
      type = (StringFieldType) ServiceLocator.getBean("stringFieldType");
    }
    return type;
  }

  /**
   * Adds one bundle element per remote value whose name is not already a child, so reruns do not
   * duplicate options; a null values array adds nothing. The intermediateCommit runs in every
   * case, so a session must be current.
   */
  public static void updateBundleOptions(Entity bundle, RemoteCustomField remoteField) {
    String[] values = remoteField.getValues();
    if (values != null) {
      for (String o : remoteField.getValues()) {
        final Entity current = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.<Entity>getToMany(bundle, "children")), "Field", new PropertyEqual("name", o)));
        if (EntityOperations.<Entity>equals(current, null)) {
          ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(o, bundle);
        }
      }
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * A null login yields null and a login unknown to the remote side yields the guest user.
   * Otherwise the trimmed login, email and full name go to UserImportUtil with the JiraUserData
   * records and the creator from the jiraIntegrationSettings bean.
   */
  private static Entity findOrCreateUser(String login, JiraSoapClient client) throws Exception {
    if (login == null) {
      return null;
    }

    String lgn = StringUtils.trim(login);
    RemoteUser user = client.getUser(lgn);
    return user == null ? ((UserService) ServiceLocator.getBean("userService")).getGuest() : UserImportUtil.findOrCreateUser(lgn, StringUtils.trim(user.getEmail()), StringUtils.trim(user.getFullname()), QueryOperations.<Entity>queryGetAll("JiraUserData"), JiraIntegrationSettingsImpl.getUserDataCreator((Entity) ServiceLocator.getBean("jiraIntegrationSettings")), false);
  }

  /**
   * Same lookup as the login overload, but starts from an already fetched remote user, so there is
   * no remote call and no guest fallback.
   */
  public static Entity findOrCreateUser(RemoteUser user) {
    return UserImportUtil.findOrCreateUser(StringUtils.trim(user.getName()), StringUtils.trim(user.getEmail()), StringUtils.trim(user.getFullname()), QueryOperations.<Entity>queryGetAll("JiraUserData"), JiraIntegrationSettingsImpl.getUserDataCreator((Entity) ServiceLocator.getBean("jiraIntegrationSettings")), false);
  }

  /**
   * Sets the given password only while the user's lastLoggenIn value is unset, so once that value
   * exists the password is left alone.
   */
  public static Entity findOrCreateUser(RemoteUser user, String notHashedPassword) {
    Entity result = findOrCreateUser(user);
    if (DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(result, "lastLoggenIn", null))) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).updatePassword(notHashedPassword, result);
    }
    return result;
  }

  /**
   * Finds the issue by trimmed remote id or creates it, and returns a pair of a changed flag and
   * the entity. A null id gives (false, null). An existing issue comes back unchanged with false
   * when update is false, or when its stored updated time is not earlier than the remote one.
   * Otherwise every mapped property is rewritten and true is returned.
   */
  private static Tuples._2<Boolean, Entity> findOrCreateIssue(final Entity project, RemoteIssue ri, JiraSoapClient client, JiraImportSettings importSetting, boolean update) throws Exception {
    String id = StringUtils.trim(ri.getId());
    if (id == null) {
      return MultiTuple.<Boolean, Entity>from(false, null);
    }
    final Wrappers._T<Entity> result = new Wrappers._T<Entity>(QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "Issue", new PropertyEqual("jiraId", id))));

    if (!(EntityOperations.<Entity>equals(result.value, null))) {
      if (!(update)) {
        return MultiTuple.<Boolean, Entity>from(false, result.value);
      } else if (DateTimeOperations.compare(DateTimeOperations.convert(ri.getUpdated()), CompareType.LE, (Long) PrimitiveAssociationSemantics.get(result.value, "updated", null), DateTimeFieldType.millisOfSecond())) {
        return MultiTuple.<Boolean, Entity>from(false, result.value);
      }
    }
    // findOrCreateUser returns null only for a null login; then the guest user is used, or the
    // project's creator when there is no guest.
    Entity reporter = findOrCreateUser(ri.getReporter(), client);
    if (EntityOperations.<Entity>equals(reporter, null)) {
      reporter = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (EntityOperations.<Entity>equals(reporter, null)) {
        reporter = AssociationSemantics.<Entity>getToOne(project, "createdBy");
      }
    }
    // A null assignee login leaves the assignee null on both a new and an updated issue.
    Entity assignee = findOrCreateUser(ri.getAssignee(), client);
    if (EntityOperations.<Entity>equals(result.value, null)) {
      result.value = IssueImpl.constructor(reporter, assignee, project);
    } else {
      DirectedAssociationSemantics.<Entity>setToOne(result.value, "reporter", reporter);
      IssueAssigneeService.setAssignee(result.value, assignee);
    }

    // numberInProject comes from the key's second dash-separated part, e.g. ABC-42 gives 42.
    PrimitiveAssociationSemantics.set(result.value, "numberInProject", Integer.valueOf(Integer.parseInt(ri.getKey().split("-")[1])), Long.class);
    String env = StringUtils.trim(ri.getEnvironment());
    String desc = ri.getDescription();
    if (desc == null) {
      desc = "";
    }
    // Description and environment are merged, e.g. description "Crash" and environment "Linux"
    // give "Crash\n\nEnvironment: Linux", and a null description becomes empty. This full rewrite
    // must come before setIssueState, which appends to the stored description.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(result.value, "description", (env == null ? desc : desc + "\n\nEnvironment: " + env));
    PrimitiveAssociationSemantics.<String>set(result.value, "summary", StringUtils.trim(ri.getSummary()), String.class);
    PrimitiveAssociationSemantics.<String>set(result.value, "jiraId", id, String.class);
    // The same remote updated time goes into updated and historyUpdated, which later runs compare
    // against; both updater links point to the reporter.
    PrimitiveAssociationSemantics.set(result.value, "created", DateTimeOperations.convert(ri.getCreated()));
    Long updated = DateTimeOperations.convert(ri.getUpdated());
    PrimitiveAssociationSemantics.set(result.value, "updated", updated);
    DirectedAssociationSemantics.<Entity>setToOne(result.value, "updatedBy", reporter);
    PrimitiveAssociationSemantics.set(result.value, "historyUpdated", updated);
    DirectedAssociationSemantics.<Entity>setToOne(result.value, "historyUpdatedBy", reporter);

    // The field helpers run after the core properties; versions and custom-field values rely on
    // the project-level import done before any issue.
    setIssueType(result.value, StringUtils.trim(ri.getType()), client);
    setIssuePriority(result.value, StringUtils.trim(ri.getPriority()), client);
    setIssueState(ri, ri.getStatus(), result.value, client);
    setIssueSubsystem(ri, result.value, importSetting);
    getIssueComments(result.value, ri, client);
    getIssueAttachments(result.value, ri, client);
    getIssueAffectsVersions(project, result.value, ri);
    getIssueFixVersions(project, result.value, ri);
    getIssueVoters(result.value, ri, client);
    getIssueCustomFields(result.value, ri);
    // Remove previous outward links
    List<Entity> links = Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.<Entity>getToMany(result.value, "issueLinks2"))).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(result.value, "Issue")).isOutward(it, result.value);
      }
    }).toListSequence();
    for (Entity link : ListSequence.fromList(links)) {
      EntityOperations.remove(link);
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return MultiTuple.<Boolean, Entity>from(true, result.value);
  }


  /**
   * Imports non-blank comments matched by trimmed jiraId. A new comment needs a resolvable author
   * or is skipped; an existing one only has its text replaced. Each comment is then attached to
   * the issue, and its permittedGroup is set to the UserGroup named by the remote group level, or
   * to null when no group has that name.
   */
  private static void getIssueComments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    int i;
    RemoteComment[] comments = client.getComments(ri);
    for (i = 0; i < comments.length; i++) {
      RemoteComment rc = comments[i];
      String body = rc.getBody();
      if (!(StringUtils.isEmpty(StringUtils.trim(body)))) {
        String jiraId = StringUtils.trim(rc.getId());
        Entity ic = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "IssueComment", new PropertyEqual("jiraId", jiraId)));
        if (EntityOperations.<Entity>equals(ic, null)) {
          Entity author = findOrCreateUser(rc.getAuthor(), client);
          if (EntityOperations.<Entity>equals(author, null)) {
            continue;
          }
          ic = IssueCommentImpl.constructor(body, author);
          PrimitiveAssociationSemantics.<String>set(ic, "jiraId", jiraId, String.class);
          PrimitiveAssociationSemantics.set(ic, "created", DateTimeOperations.convert(rc.getCreated()));
        } else {
          PrimitiveAssociationSemantics.setBlob(ic, "text", body);
        }
        AggregationAssociationSemantics.<Entity>setManyToOne(result, "comments", "issue", ic);
        DirectedAssociationSemantics.<Entity>setToOne(ic, "permittedGroup", QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("name", rc.getGroupLevel()))));
      }
    }
  }

  /**
   * Attachments are matched by trimmed jiraId; only new ones have their content downloaded and are
   * added to the issue, so existing attachments are not fetched again or changed.
   */
  private static void getIssueAttachments(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    int i;
    RemoteAttachment[] attachments = client.getAttachments(ri);
    for (i = 0; i < attachments.length; i++) {
      RemoteAttachment ra = attachments[i];
      Entity att;
      String jiraId = StringUtils.trim(ra.getId());
      att = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "IssueAttachment", new PropertyEqual("jiraId", jiraId)));
      if (EntityOperations.<Entity>equals(att, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create attachment [" + ra.getFilename() + "]");

        }
        att = IssueAttachmentImpl.constructor(client.getAttachmentContent(ra), ra.getFilename(), "", ra.getMimetype());
        PrimitiveAssociationSemantics.set(att, "size", ra.getFilesize(), Long.class);
        PrimitiveAssociationSemantics.<String>set(att, "jiraId", jiraId, String.class);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(result, "Issue")).addAttachment(att, result);
      }
    }
  }

  /**
   * Builds the issue's full list of affected versions and then sets it as the field's values, so
   * an empty remote list leaves the field empty. Each name is looked up among the affected
   * versions and, if absent, created with its release data. If that returns null,
   * createValueFromString on the affected versions field is tried, and a constraint failure there
   * is only logged.
   */
  private static void getIssueAffectsVersions(Entity project, Entity result, RemoteIssue ri) throws Exception {
    int i;
    RemoteVersion[] affectsVersions = ri.getAffectsVersions();
    List<Object> resultAffectsVersions = ListSequence.fromList(new ArrayList<Object>());
    for (i = 0; i < affectsVersions.length; i++) {
      RemoteVersion rv = affectsVersions[i];
      String versionName = StringUtils.trim(rv.getName());
      Object version = QueryOperations.getFirst(QueryOperations.query(IssueVersionsService.getAffectedVersions(project), "Field", new PropertyEqual("name", versionName)));
      if (version == null) {
        Calendar releaseDate = rv.getReleaseDate();
        version = IssueVersionsService.createAffectedProjectVersion(project, versionName, "no description", (releaseDate == null ? null : DateTimeOperations.convert(releaseDate)), rv.isReleased(), rv.isArchived());
        if (version == null) {
          try {
            version = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField(project, true), "ProjectCustomField")).createValueFromString(versionName, IssueVersionsService.getAffectedVersionsField(project, true));
          } catch (ConstraintsValidationException ex) {
            if (log.isErrorEnabled()) {
              log.error("Value not found", ex);
            }
          }
        }
      }
      ListSequence.fromList(resultAffectsVersions).addElement(version);
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(IssueVersionsService.getAffectedVersionsField(project, false), "prototype"), "CustomFieldPrototype")).setValues(result, resultAffectsVersions, AssociationSemantics.<Entity>getToOne(IssueVersionsService.getAffectedVersionsField(project, false), "prototype"));

  }

  /**
   * Mirrors the affected-versions helper for fix versions: lookup by trimmed name, creation with
   * release data, the createValueFromString fallback, then one setValues call with the whole list.
   */
  private static void getIssueFixVersions(Entity project, Entity result, RemoteIssue ri) throws Exception {
    int i;
    RemoteVersion[] fixVersions = ri.getFixVersions();
    List<Object> resultFixVersions = ListSequence.fromList(new ArrayList<Object>());
    for (i = 0; i < fixVersions.length; i++) {
      RemoteVersion rv = fixVersions[i];
      String versionName = StringUtils.trim(rv.getName());
      Object version = QueryOperations.getFirst(QueryOperations.query(IssueVersionsService.getFixedVersions(project), "Field", new PropertyEqual("name", versionName)));
      if (version == null) {
        Calendar releaseDate = rv.getReleaseDate();
        version = IssueVersionsService.createFixedProjectVersion(project, versionName, "no description", (releaseDate == null ? null : DateTimeOperations.convert(releaseDate)), rv.isReleased(), rv.isArchived());
        if (version == null) {
          try {
            version = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField(project, true), "ProjectCustomField")).createValueFromString(versionName, IssueVersionsService.getFixVersionsField(project, true));
          } catch (ConstraintsValidationException ex) {
            if (log.isErrorEnabled()) {
              log.error("Value not found", ex);
            }
          }
        }
      }
      ListSequence.fromList(resultFixVersions).addElement(version);
    }

    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(IssueVersionsService.getFixVersionsField(project, false), "prototype"), "CustomFieldPrototype")).setValues(result, resultFixVersions, AssociationSemantics.<Entity>getToOne(IssueVersionsService.getFixVersionsField(project, false), "prototype"));
  }

  /**
   * Voters are cleared and re-added from the remote list on every update, and votes is set to the
   * remote count, so the two agree; e.g. three remote voters give votes 3.
   */
  private static void getIssueVoters(Entity result, RemoteIssue ri, JiraSoapClient client) throws Exception {
    int i;
    // remove existing voters
    UndirectedAssociationSemantics.clearManyToMany(result, "voters", "votedIssues");

    RemoteUser[] voters = client.getVoters(ri);
    for (i = 0; i < voters.length; i++) {
      Entity user = findOrCreateUser(voters[i]);
      UndirectedAssociationSemantics.createManyToMany(result, "voters", "votedIssues", user);
    }
    PrimitiveAssociationSemantics.<Integer>set(result, "votes", voters.length, Integer.class);
  }

  /**
   * Writes each non-empty remote custom-field value through the project field whose prototype has
   * the matching jiraId, converting the strings with createValueFromStringSequence.
   */
  private static void getIssueCustomFields(Entity result, RemoteIssue ri) {
    int i;
    RemoteCustomFieldValue[] values = ri.getCustomFieldValues();
    for (i = 0; i < values.length; i++) {
      RemoteCustomFieldValue value = values[i];
      if (value.getValues().length > 0) {
        final Entity cf = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(result, "project"), "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("jiraId", StringUtils.trim(value.getCustomfieldId())), "CustomFieldPrototype")));
        // If no such field exists, the method logs and returns, so the remaining values of this
        // issue are not written either.
        if (!(QueryOperations.<Entity>contains(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(result, "project"), "fields")), cf))) {
          if (log.isErrorEnabled()) {
            log.error("All custom fields should be already imported");
          }
          return;
        }
        if (!(EntityOperations.<Entity>equals(cf, null))) {
          try {
            Iterable<Object> vs = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).createValueFromStringSequence(Sequence.<String>fromArray(value.getValues()), cf);
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(result, vs, AssociationSemantics.<Entity>getToOne(cf, "prototype"));

          } catch (ConstraintsValidationException ex) {
            if (log.isErrorEnabled()) {
              log.error("Value not found", ex);
            }
          }
          // A constraint failure for one field is logged and the loop moves on; each field that
          // was handled is committed here.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      }
    }
  }

  // Simple cases
  private static void setIssueType(Entity issue, String type, JiraSoapClient client) {
    int i;
    // Resolves the remote type id to its name. An unknown id or the name "new feature", in any
    // case, makes the issue a bug, while other names go to setType with true as the third
    // argument. An empty type leaves the issue's type unchanged.
    if (StringUtils.isNotEmpty(type)) {
      String typeName = null;
      RemoteIssueType[] issueTypes = client.getIssueTypes();
      for (i = 0; i < issueTypes.length; i++) {
        if (StringUtils.trim(issueTypes[i].getId()).equals(type)) {
          typeName = issueTypes[i].getName();
          break;

        }
      }
      if (typeName != null && !"new feature".equalsIgnoreCase(typeName)) {
        IssueTypeService.setType(issue, typeName, true);
      } else {
        IssueTypeService.setBug(issue);
      }
    }
  }

  /**
   * An unknown priority id falls back to the project's normal priority name from
   * getNormalPrioroty. The names blocker and stopbuild, in any case, map to the show-stopper
   * priority, and an empty priority changes nothing.
   */
  private static void setIssuePriority(Entity issue, String priority, JiraSoapClient client) {
    int i;
    if (StringUtils.isNotEmpty(priority)) {
      String priorityName = IssuePriorityService.getNormalPrioroty(AssociationSemantics.<Entity>getToOne(issue, "project"));
      RemotePriority[] priorities = client.getPriorities();
      for (i = 0; i < priorities.length; i++) {
        if (priorities[i].getId().equals(priority)) {
          priorityName = priorities[i].getName();
          break;

        }
      }
      if (priorityName.equalsIgnoreCase("blocker") || priorityName.equalsIgnoreCase("stopbuild")) {
        IssuePriorityService.setShowStopper(issue);
      } else {
        IssuePriorityService.setPriority(issue, priorityName, true);
      }
    }
  }

  /**
   * For resolved or closed issues, "Issue was resolved" or "Issue was closed" is appended to the
   * description. A missing resolution then means fixed; otherwise the resolution's lowercased name
   * replaces the state.
   */
  private static void setIssueState(RemoteIssue ri, String state, Entity issue, JiraSoapClient client) {
    int i;

    state = adjustState(state, client);

    if ("resolved".equals(state) || "closed".equals(state)) {
      String desc = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      if (desc == null) {
        desc = "";
      }

      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", desc + "\n\nIssue was " + state);
      String resolution = StringUtils.trim(ri.getResolution());
      if (resolution == null) {
        IssueStateService.setFixed(issue);
        return;

      }

      RemoteResolution[] resolutions = client.getResolutions();
      for (i = 0; i < resolutions.length; i++) {
        if (resolution.equals(StringUtils.trim(resolutions[i].getId()))) {
          state = resolutions[i].getName().toLowerCase();
          break;

        }
      }

    }
    // Names starting with duplicate, and exactly cannot reproduce, have their own setters. Any
    // other name is capitalized, e.g. "won't fix" becomes "Won't fix", and passed to setState.
    if (state.startsWith("duplicate")) {
      IssueStateService.setDuplicate(issue);
    } else if (state.equals("cannot reproduce")) {
      IssueStateService.setCannotReproduce(issue);
    } else {
      IssueStateService.setState(issue, StringUtils.substring(state, 0, 1).toUpperCase() + StringUtils.substring(state, 1).toLowerCase(), true);
    }
  }

  /**
   * Trims the status and replaces it with the lowercased name of the remote status with that id,
   * e.g. an id whose status is named "In Progress" gives "in progress"; an unmatched value is
   * returned trimmed but otherwise unchanged.
   */
  public static String adjustState(String state, JiraSoapClient client) {
    int i;
    state = StringUtils.trim(state);

    RemoteStatus[] statuses = client.getStatuses();
    for (i = 0; i < statuses.length; i++) {
      if (StringUtils.trim(statuses[i].getId()).equals(state)) {
        state = statuses[i].getName().toLowerCase();
        break;

      }
    }
    return state;
  }

  /**
   * Copies component names to the subsystem field when there are any. It then either tags the
   * issue with one tag per name or, when the subsystem field is single-valued, writes all names to
   * the JiraSubsystems field made during the project import.
   */
  public static void setIssueSubsystem(RemoteIssue ri, Entity issue, JiraImportSettings settings) {
    RemoteComponent[] components = ri.getComponents();

    List<String> componentNames = ListSequence.fromList(new ArrayList<String>());
    for (RemoteComponent component : components) {
      ListSequence.fromList(componentNames).addElement(component.getName());
    }

    if (ListSequence.fromList(componentNames).isNotEmpty()) {
      IssueSubsystemService.setSubsystemField(issue, componentNames, true);
    }
    if (settings.getComponentsAsTags()) {
      Entity leader = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(issue, "project"), "leader");
      for (String name : componentNames) {
        Entity tag = createSubsystemTag(name, leader, AssociationSemantics.<Entity>getToOne(issue, "project"));
        UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
      }
    } else if (!((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(IssueSubsystemService.getSubsystemField(AssociationSemantics.<Entity>getToOne(issue, "project"), false), "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<Entity>getToOne(IssueSubsystemService.getSubsystemField(AssociationSemantics.<Entity>getToOne(issue, "project"), false), "prototype"))) {
      Entity projectCustomField = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", SUBSYSTEMS_CUSTOM_FIELD), "CustomFieldPrototype")));
      // A missing JiraSubsystems field is only logged, and the issue keeps its other values.
      if (EntityOperations.<Entity>equals(projectCustomField, null)) {
        if (log.isErrorEnabled()) {
          log.error("All Subsystems should be already imported for this project!");
        }
      } else {
        try {
          Iterable<Object> values = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromStringSequence(componentNames, projectCustomField);
          if (Sequence.fromIterable(values).isNotEmpty()) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(projectCustomField, "prototype"), "CustomFieldPrototype")).setValues(issue, values, AssociationSemantics.<Entity>getToOne(projectCustomField, "prototype"));
          }
        } catch (ConstraintsValidationException ex) {
          if (log.isErrorEnabled()) {
            log.error("Value not found ", ex);
          }
        }
      }
    }
  }

  /**
   * Gets or creates the owner's tag named after the subsystem and shares it with the all-users
   * group. When the project has an assignee group, the first one may also update the tag. A reused
   * tag gets the same sharing applied again.
   */
  private static Entity createSubsystemTag(String subsystem, Entity tagOwner, Entity project) {
    Entity tag = IssueTagImpl.getTag(tagOwner, subsystem, true);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), tag);
    Entity assigneeGroup = QueryOperations.<Entity>getFirst(IssueAssigneeService.getAssigneeGroups(project));
    if (!(EntityOperations.<Entity>equals(assigneeGroup, null))) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(assigneeGroup, tag);
    }
    return tag;
  }

}
