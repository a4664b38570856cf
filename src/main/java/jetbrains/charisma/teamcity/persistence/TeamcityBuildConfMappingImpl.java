/*
 * Keeps one persistent mapping between a project and a TeamCity build configuration in sync with a
 * TeamCity server over REST. `process` is the main path: under a per-mapping run lock it refreshes
 * the cached project and build type names, then links VCS changes to issues named in their
 * comments, then walks new builds. For each build it stamps resolved and related issues with a
 * build value and an optional command. Progress markers stored on the entity
 * (`teamcityLastChangeId`, `teamcityLastBuildId`, `teamcityLastBuildNumber`) let each run resume
 * where the previous one stopped, with -1 meaning nothing is known yet. Status text for the UI
 * goes through the `teamcityBuildConfMappingAux` bean.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.customfields.complex.build.MultiBuildFieldType;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.NotificationAnalyzerJob;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class TeamcityBuildConfMappingImpl extends BasePersistentClassImpl {

  /**
   * Entity type name used both to register this instance in `run()` and to look it up in the
   * static `constructor()`.
   */
  private static String __ENTITY_TYPE__ = "TeamcityBuildConfMapping";
  /**
   * Marker object handed to `NotificationAnalyzerJob` while `processIssue` edits an issue, and
   * removed again in that method's outermost finally.
   */
  static Object TC_INTEGRATION_FLAG = new Object();
  /**
   * Matched with `matches()`, so the whole comment must end in two or more newlines; for "Fix
   * X-1\n\n\n" group 1 starts after "Fix X-1" and `processChange` cuts the text there, leaving
   * "Fix X-1". A comment with no trailing blank lines does not match and stays whole.
   */
  private static Pattern COMMENT_PATTERN = Pattern.compile(".+?(\n\n+)", Pattern.DOTALL);

  protected static Log log = LogFactory.getLog(TeamcityBuildConfMappingImpl.class);

  /**
   * Registers this object as the handler for the entity type. `constructor()` and every
   * `DnqUtils.getPersistentClassInstance(..., "TeamcityBuildConfMapping")` call below depend on
   * this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  /**
   * New mappings start with the default server and the current user as maintainer, which later
   * becomes the acting principal in `processIssue`. Resolved-issue processing is on, and the
   * progress markers are cleared by `reset` so the first sync searches for a starting build.
   */
  protected Entity _constructor(final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "server", TeamcityServerImpl.getDefault());
    DirectedAssociationSemantics.setToOne(entity, "maintainer", CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(entity, "processResolvedIssues", Boolean.valueOf(true), Boolean.class);
    reset(entity);
    return entity;
  }


  /**
   * Runs before the entity is flushed, and rejects a mapping whose build field is not among its
   * project's fields.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // A null build field is allowed and skips the check. Otherwise the field must be one of the
    // project's `fields`, else the flush fails with a user-facing validation error.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null)) && !(QueryOperations.contains(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields")), AssociationSemantics.getToOne(entity, "buildField")))) {
      // A removed entity gets the error without an entity reference; a live one carries the entity
      // along with the message.
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Selected build field is not a custom field of selected project.")) : new ConstraintsValidationException(new UserConstraintValidationException("Selected build field is not a custom field of selected project.", (TransientEntity) entity)));
    }

    // When the build type id differs from its value before this transaction, the stored change and
    // build markers belong to another configuration. They are reset so the next sync starts over
    // for the new one.
    if (notEqual((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "teamcityBuildTypeId", String.class, null))) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).reset(entity);
    }

  }


  /**
   * Puts the three progress markers back to "nothing processed": -1 for both ids and no build
   * number. `getLastKnownBuild` treats a build id of -1 as a signal to search for a starting
   * build.
   */
  public void reset(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", Integer.valueOf(-1), Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", Integer.valueOf(-1), Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", null, String.class);
  }

  /**
   * Runs the processing of the mapping in a background job.
   */
  public void processAsync(final Entity entity) {

    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      // `ownsSession` is computed before a session is begun. Only when the worker thread had no
      // session of its own does this runnable abort it on failure or commit it at the end.
      public void run() {
        boolean ownsSession = null == DnqUtils.getCurrentTransientSession();
        TransientStoreSession ownSession = DnqUtils.beginTransientSession("processAsync_0");
        try {
          TeamcityBuildConfMappingImpl.this.process(entity);
        } catch (Throwable throwable) {
          if (ownsSession) {
            TransientStoreUtil.abort(throwable, ownSession);
          }
          // Checked exceptions are wrapped so they can leave `Runnable.run`; runtime exceptions
          // pass through unchanged.
          throw (throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable));
        } finally {
          if (ownsSession) {
            TransientStoreUtil.commit(ownSession);
          }
        }
      }
    });
  }

  /**
   * Synchronizes the mapping with TeamCity if the integration is enabled and no other run is in progress.
   */
  public void process(final Entity entity) {
    // The global `enabled` setting gates every sync; when it is off nothing is locked or changed.
    if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", Boolean.class, null))) {
      if (log.isInfoEnabled()) {
        log.info("TeamCity integration is disabled. Return.");
      }
      return;
    }

    if (log.isInfoEnabled()) {
      log.info("Process configuration [" + getName(entity) + "]");
    }

    final TeamcityBuildConfMappingAux aux = (TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux");
    // A second `process` call for the same mapping while one holds the lock returns at once
    // instead of syncing in parallel.
    if (!(aux.aquireRunLock(entity))) {
      if (log.isInfoEnabled()) {
        log.info("Already in progress. Return.");
      }
      return;
    }

    try {
      final TeamcityRest rest = TeamcityRest.create(AssociationSemantics.getToOne(entity, "server"));
      // With no REST client the method returns without touching messages. The finally block still
      // releases the lock.
      if (rest == null) {
        return;
      }

      // The steps run in this order, and each of the three sync steps catches its own exceptions
      // and appends them to the state message. A failure in one therefore does not stop the later
      // steps or the final "Synchronized at" line.
      initMessages(entity);

      syncNames(rest, entity);

      processChanges(rest, entity);

      processBuilds(rest, entity);

      addStateMessage("Synchronized at " + DateTimeOperations.print(System.currentTimeMillis(), DateFormats.INSTANCE.getFormatter("gmailLike"), null), entity);
    } finally {
      aux.releaseRunLock(entity);
    }
  }

  /**
   * Clears the state message left by the previous run so that `addStateMessage` calls in this run
   * start from empty.
   */
  private void initMessages(final Entity entity) {
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setStateMessage(entity, null);
    setProgressMessage("Synchronizing...", entity);
  }

  private void setProgressMessage(final String message, final Entity entity) {
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setProgressMessage(entity, message);
  }

  /**
   * Appends to the current state message with an HTML line break. An existing "A" plus "B" gives
   * "A<br/>B"; an empty or null message gives just "B".
   */
  private void addStateMessage(final String msg, final Entity entity) {
    final String stateMessage = ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).getStateMessage(entity);
    final StringBuilder result = new StringBuilder();
    if (StringUtils.isNotEmpty(stateMessage)) {
      result.append(stateMessage);
      result.append("<br/>");
    }
    result.append(msg);
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setStateMessage(entity, result.toString());
  }

  /**
   * Returns the build recorded in `teamcityLastBuildId`. If none is recorded, or the server lookup
   * fails or returns null, it falls back to `syncLastKnownSuccessfulBuild`, which also rewrites
   * the stored markers.
   */
  private Build getLastKnownBuild(final TeamcityRest rest, final Entity entity) {
    setProgressMessage("Get last known build", entity);
    Build b = null;
    if (((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null)).longValue() != -1L) {
      try {
        b = rest.getBuild(((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null)).longValue());
      } catch (Exception ignore) {
      }
    }
    if (b == null) {
      // build was not found. Find it.
      b = syncLastKnownSuccessfulBuild(rest, entity);
    }
    return b;
  }

  /**
   * Copies the current TeamCity project and build type names onto the entity, so that `getName`
   * and the refs below show fresh names. Any lookup error is appended to the state message and
   * logged, leaving the old names in place.
   */
  public void syncNames(final TeamcityRest rest, final Entity entity) {
    setProgressMessage("Sync project and build type names.", entity);
    try {
      PrimitiveAssociationSemantics.set(entity, "teamcityProjectName", rest.getProject((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null)).name, String.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityBuildTypeName", rest.getBuildType((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null)).name, String.class);
    } catch (Exception e) {
      addStateMessage(e.getMessage(), entity);
      if (log.isWarnEnabled()) {
        log.warn("TeamCity Integration: Failed to synchronize names. Reason: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("TeamCity Integration: Failed to synchronize names. Reason: ", e);
      }
    }
  }

  /**
   * Finds the starting build, fetches the builds after it for the mapped build type, and processes
   * each one. It then stores the last accepted build as the new marker.
   */
  public void processBuilds(final TeamcityRest rest, final Entity entity) {
    List<Build> builds = null;
    // Held in a wrapper because the anonymous visitor below must reassign it, and captured locals
    // must be final in Java.
    final Wrappers._T<Build> lastBuild = new Wrappers._T<Build>();
    try {
      lastBuild.value = getLastKnownBuild(rest, entity);
      // Without a starting build there is no lower date bound for resolved issues, so no builds
      // are processed this run.
      if (lastBuild.value == null) {
        addStateMessage("Can't find any successful build to update Fixed In Build fields.", entity);
        return;
      }
      builds = rest.getBuildsSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null), false);
    } catch (Exception e) {
      addStateMessage(e.getMessage(), entity);
      if (log.isWarnEnabled()) {
        log.warn("TeamCity Integration: Failed to process builds. Reason: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("TeamCity Integration: Failed to process builds. Reason: ", e);
      }
      return;
    }
    // Set only for builds that are successful or, with `processRedBuilds`, for any build. Failed
    // builds skipped this way never become the stored marker.
    final Wrappers._T<Build> newLastBuild = new Wrappers._T<Build>(null);
    try {
      // The fetched list is visited from its end back to its start.
      ListSequence.fromList(builds).reversedList().visitAll(new IVisitor<Build>() {
        public void visit(final Build build) {
          setProgressMessage("Process TeamCity build [" + build.number + "]", entity);
          Entity youTrackBuild = null;
          // Will create tc build for successful or not successful builds.  
          // please note - Will create youTrack build via Resolved Issues logic only if real youTrack build field is specified.
          if ((Boolean) PrimitiveAssociationSemantics.get(entity, "processResolvedIssues", Boolean.class, null)) {
            // lastBuild is advanced to each build recorded below, so each resolved-issue window
            // starts at the previous recorded build's start date. issueMatches keeps an issue from
            // being stamped twice when its build field already holds a build of this build type.
            youTrackBuild = processResolvedIssues(rest, lastBuild.value, build, entity);
          }

          // Runs for every build, whatever its status. That method itself applies the success or
          // `processRedBuilds` rule before stamping issues.
          processTeamcityRelatedIssues(rest, lastBuild.value, build, youTrackBuild, entity);

          if (TeamcityRest.isSuccessfulBuild(build) || (Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)) {
            newLastBuild.value = build;
            lastBuild.value = build;
          }
        }
      });
      // The markers are written only after the whole loop succeeds. An exception part-way leaves
      // `teamcityLastBuildId` unchanged, so the next run fetches the same builds again.
      if (newLastBuild.value != null) {
        PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", Long.valueOf(newLastBuild.value.id), Long.class);
        PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", newLastBuild.value.number, String.class);
      }
    } catch (Exception e) {
      addStateMessage(e.getMessage(), entity);
      if (log.isErrorEnabled()) {
        log.error("TC integration. Exception while processing builds.", e);
      }
    }
  }

  /**
   * Fetches VCS changes in the mapped TeamCity project after `teamcityLastChangeId` and hands each
   * batch passed to the callback to the private overload.
   */
  public void processChanges(final TeamcityRest rest, final Entity entity) {
    setProgressMessage("Process VCS changes since [" + (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null) + "]", entity);
    try {
      rest.getChangesSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null), (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null), new _FunctionTypes._void_P1_E0<Changes>() {
        public void invoke(final Changes changes) {
          if (changes.changes.isEmpty()) {
            return;
          }
          // The first element is treated as the newest revision and the last as the oldest in this
          // message and in the id update below.
          setProgressMessage("Link issues with changes. Revisions from " + changes.changes.get(changes.changes.size() - 1).version + " to " + changes.changes.get(0).version + ".", entity);
          // The marker only moves forward. It is raised before the batch is processed, so a change
          // that fails inside `processChange` is not fetched again by later runs.
          if (changes.changes.get(0).id > (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null)) {
            PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", Long.valueOf(changes.changes.get(0).id), Long.class);
          }
          processChanges(rest, changes, entity);
        }
      });
    } catch (Exception e) {
      addStateMessage(e.getMessage(), entity);
      if (log.isWarnEnabled()) {
        log.warn("TeamCity Integration: Failed to process changes. Reason: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("TeamCity Integration: Failed to process changes.", e);
      }
    }
  }

  /**
   * Visits the batch from its last element to its first. A change that cannot be fetched is
   * reported and skipped, and a failure while linking is logged at error level only; neither stops
   * the remaining changes.
   */
  private void processChanges(final TeamcityRest rest, final Changes changes, final Entity entity) {
    for (final ChangeRef cr : ListSequence.fromList(changes.changes).reversedList()) {
      Change c = null;
      try {
        c = rest.getChange(cr);
      } catch (Exception e) {
        addStateMessage(e.getMessage(), entity);
        if (log.isWarnEnabled()) {
          log.warn("TeamCity Integration: Failed to process changes. Reason: " + e.getMessage());
        }
        if (log.isDebugEnabled()) {
          log.debug("TeamCity Integration: Failed to process changes.", e);
        }
        continue;
      }
      try {
        processChange(rest, c, entity);
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("TC integration. Exception while processing changes", e);
        }
      }
    }
  }

  /**
   * Links one change to every issue found by `CommandUtil.extractIssues` in its comment. Issues of
   * other projects are ignored.
   */
  private void processChange(final TeamcityRest rest, final Change c, final Entity entity) {
    // link issues with change
    String comment = c.comment;
    final Matcher commentMatcher = COMMENT_PATTERN.matcher(comment);
    if (commentMatcher.matches()) {
      // Cuts at the start of the trailing blank lines matched by `COMMENT_PATTERN`; the shortened
      // text is what the debug line below prints.
      comment = StringUtils.substring(comment, 0, commentMatcher.start(1));
    }
    if (log.isDebugEnabled()) {
      log.debug("Process TeamCity change [" + c.id + "] with comment [" + comment + "]");
    }
    for (final Entity issue : Sequence.fromIterable(CommandUtil.extractIssues(c.comment))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(entity, "project"))) {
        // Must be within the same project as teamcity configuration
        Entity ti = TeamcityIssueImpl.find(issue, true);
        ((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(ti, "TeamcityIssue")).addChange(rest, c, ti);
      }
    }
  }

  /**
   * Used when no starting build is known. It asks for build refs of the mapped type, restricted by
   * the second argument being true whenever red builds are not processed, and takes the first ref.
   */
  private Build syncLastKnownSuccessfulBuild(final TeamcityRest rest, final Entity entity) {
    setProgressMessage("Find last build.", entity);
    Build build = null;
    // retrieve builds and take the first one
    try {
      Builds builds = rest.getBuildsRefsSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)), -1L);
      if (builds.builds != null && builds.builds.size() > 0) {
        build = rest.getBuild(builds.builds.get(0));
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("TeamCity Integration: Failed to retrieve information about builds. Reason: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("TeamCity Integration: Failed to retrieve information about builds.", e);
      }
    }
    // The outcome is always persisted: the found build becomes the marker, and on no result or an
    // error the markers go back to -1 and null.
    if (build != null) {
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", Long.valueOf(build.id), Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", build.number, String.class);
    } else {
      // No build found - init values
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", Integer.valueOf(-1), Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", null, String.class);
    }
    return build;
  }

  /**
   * Returns null when no TeamCity project id is set. Otherwise it returns a ref carrying the id
   * and the last synced name.
   */
  public ProjectRef getProjectRef(final Entity entity) {
    ProjectRef pr = null;
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null))) {
      pr = new ProjectRef();
      pr.id = (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null);
      pr.name = (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectName", String.class, null);
    }
    return pr;
  }

  /**
   * Unlike `getProjectRef`, always returns a ref object, even when its id or name is null.
   */
  public BuildTypeRef getBuildTypeRef(final Entity entity) {
    BuildTypeRef bt = new BuildTypeRef();
    bt.id = (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null);
    bt.name = (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeName", String.class, null);
    return bt;
  }

  /**
   * Pre-filters the project's fixed issues to a resolved time range whose two bounds are each
   * rounded up to whole milliseconds. `issueMatches` then applies the exact bounds: strictly after
   * the previous build, at or before the new one.
   */
  public Iterable<Entity> getIssuesForNextBuild(final Long prevBuildDate, final Long newBuildDate, final Entity entity) {
    // round date values to server precision
    return QueryOperations.query(IssueStateService.getFixedIssues(AssociationSemantics.getToOne(entity, "project")), "Issue", new And(new PropertyRange("resolved", DateTimeOperations.roundCeiling(prevBuildDate, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE), new PropertyRange("resolved", 0L, DateTimeOperations.roundCeiling(newBuildDate, DateTimeFieldType.millisOfSecond()))));
  }

  /**
   * True only if all hold: no build field is set or the issue does not already hold a build for
   * this mapping's build; the issue is resolved; and its resolved time t satisfies prev < t <=
   * new. With prev 1000 and new 5000, t = 1000 is rejected and t = 5000 accepted.
   */
  private boolean issueMatches(final Entity issue, final Long prevBuildDate, final Long newBuildDate, final Entity youtrackBuild, final Entity entity) {
    // NB! Could be case when youtrackBuild = null and process continued since buildField = null.
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null) || !(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).containsIssueBuild(issue, youtrackBuild, entity))) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.valueOf("GT"), prevBuildDate, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.valueOf("LE"), newBuildDate, DateTimeFieldType.millisOfSecond());
  }

  /**
   * Returns the bundle element named after the TeamCity build number, creating it when missing, or
   * null when the mapping has no build field.
   */
  private Entity findOrCreateBuild(final Entity server, final Build teamcityBuild, final Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null)) {
      return null;
    }
    // use separate transient session to save results immediately.
    final TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    // The outer session is suspended and a separate inner session is committed below. Because of
    // this, the build element and its TeamCity link are saved on their own, apart from the
    // caller's transaction.
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      final TransientStoreSession innerSession = DnqUtils.beginTransientSession("findOrCreateBuild_0", false);
      try {
        // Looks the build up by name among the children of the build field's bundle. Two TeamCity
        // builds with the same number therefore resolve to the same element.
        Entity build = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "bundle"), "children")), "Field", new PropertyEqual("name", teamcityBuild.number))), "Build");
        if (EntityOperations.equals(build, null)) {
          build = DnqUtils.cast(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "bundle"), "FieldBundle")).createElement(teamcityBuild.number, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "bundle")), "Build");
        }
        // ensure the finish build date is set.
        PrimitiveAssociationSemantics.set(build, "assembleDate", TeamcityRest.toDatetime(teamcityBuild.finishDate));

        // Records which server, build id, build type id and build type name the element came from.
        // `containsIssueBuild` later compares by that build type id.
        final TeamcityBuild tb = TeamcityBuild.get(build);
        tb.setServer(server);
        tb.setBuildId(teamcityBuild.id + "");
        tb.setBuildTypeId(teamcityBuild.buildType.id);
        tb.setBuildTypeName(teamcityBuild.buildType.name);
        return build;
      } catch (Throwable throwable) {
        TransientStoreUtil.abort(throwable, innerSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(innerSession);
      }
    } finally {
      if (outerSession != null) {
        // The caller's session is resumed whether the inner work succeeded or threw.
        DnqUtils.resumeTransientSession(outerSession);
      }
    }
  }

  /**
   * Produces "project: build type" from the cached names. A missing name appears as "null" through
   * string concatenation.
   */
  public String getName(final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectName", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeName", String.class, null);
  }

  /**
   * Creates a new mapping entity through the instance registered by `run()`, so the defaults in
   * `_constructor` apply.
   */
  public static Entity constructor() {
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }


  /**
   * Stamps issues resolved between the start of `lastBuild` and the start of this build, and
   * returns the build element used, or null.
   */
  private Entity processResolvedIssues(final TeamcityRest rest, final Build lastBuild, final Build teamcityBuild, final Entity entity) {
    setProgressMessage("Process resolved issues for build: " + teamcityBuild.number, entity);
    // A failed build is skipped here unless `processRedBuilds` is set. The null result then makes
    // `processTeamcityRelatedIssues` create or find the element itself when needed.
    if (!TeamcityRest.isSuccessfulBuild(teamcityBuild) && !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null))) {
      return null;
    }
    final Long prevBuildDate = TeamcityRest.toDatetime(lastBuild.startDate);
    final Long newBuildDate = TeamcityRest.toDatetime(teamcityBuild.startDate);
    Iterable<Entity> issues = getIssuesForNextBuild(prevBuildDate, newBuildDate, entity);
    // The build element is created only when at least one candidate issue exists, so builds with
    // no fixes add nothing to the bundle.
    if (!(QueryOperations.isEmpty(issues))) {
      final Entity youTrackBuild = findOrCreateBuild(rest.getTeamcityServer(), teamcityBuild, entity);
      // The query result is copied into a list before visiting, so the visits run over a fixed set
      // while issues are changed by `processIssue`.
      Sequence.fromIterable(issues).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(final Entity issue) {
          if (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).issueMatches(issue, prevBuildDate, newBuildDate, youTrackBuild, entity)) {
            processIssue(issue, youTrackBuild, teamcityBuild, entity);
          }
        }
      });
      return youTrackBuild;
    }
    return null;
  }

  /**
   * Handles the issues TeamCity itself reports as related to this build.
   */
  private void processTeamcityRelatedIssues(final TeamcityRest rest, final Build teamcityLastBuild, final Build teamcityBuild, final Entity youTrackBuild, final Entity entity) {
    setProgressMessage("Process teamcity related issues for build: " + teamcityBuild.number, entity);
    Iterable<IssueUsage> relatedTeamcityIssues = teamcityBuild.relatedIssues.issueUsage;
    if (Sequence.fromIterable(relatedTeamcityIssues).isNotEmpty()) {
      // Reuses the element from `processResolvedIssues` when there is one. Otherwise
      // `findOrCreateBuild` supplies it, which returns null when no build field is set.
      final Entity build = (EntityOperations.equals(youTrackBuild, null) ? findOrCreateBuild(rest.getTeamcityServer(), teamcityBuild, entity) : youTrackBuild);
      Sequence.fromIterable(relatedTeamcityIssues).toListSequence().visitAll(new IVisitor<IssueUsage>() {
        public void visit(final IssueUsage teamcityIssue) {
          Entity issue = IssueImpl.fromId(teamcityIssue.issue.id);
          // Must be within the same project as teamcity configuration
          if (!EntityOperations.equals(issue, null) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(entity, "project"))) {
            // Changes are attached for every matching issue, even when the build is red and is not
            // processed.
            addChanges(rest, issue, teamcityIssue.changes, entity);
            // Related issues still have to fall inside the resolved-time window between the two
            // build start dates before they are stamped.
            if ((TeamcityRest.isSuccessfulBuild(teamcityBuild) || (Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)) && issueMatches(issue, TeamcityRest.toDatetime(teamcityLastBuild.startDate), TeamcityRest.toDatetime(teamcityBuild.startDate), build, entity)) {
              processIssue(issue, build, teamcityBuild, entity);
            }
          }
        }
      });
    }
  }


  /**
   * Attaches each listed change to the issue's TeamCity record. `rest.getChange` is not guarded
   * here, so a failure propagates to the caller's catch in `processBuilds`.
   */
  private void addChanges(final TeamcityRest rest, final Entity issue, final Changes changes, final Entity entity) {
    final Entity ti = TeamcityIssueImpl.find(issue, true);
    for (final ChangeRef changeRef : ListSequence.fromList(changes.changes)) {
      ((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(ti, "TeamcityIssue")).addChange(rest, rest.getChange(changeRef), ti);
    }
  }


  /**
   * Checks access for the current user against the given issue.
   */
  public boolean isAccessible(final Entity issue, final Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), issue, entity);
  }

  /**
   * Checks access for the current user with no issue, so the assignee rule in the three-argument
   * form never applies.
   */
  public boolean isAccessible(final Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), null, entity);
  }

  /**
   * Checks run in order and the first match decides. A null user is denied. An unrestricted
   * mapping, or a restricted one with no groups, is open to everyone. Otherwise the user must
   * share a group with `visibleForGroups` or, when an issue is given, be an assignee candidate in
   * the issue's project.
   */
  public boolean isAccessible(final Entity user, final Entity issue, final Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "accessRestricted", Boolean.class, null))) {
      return true;
    }
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "visibleForGroups")))) {
      return true;
    }
    if (!(QueryOperations.isEmpty(QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "visibleForGroups")))))) {
      return true;
    }
    if (!(EntityOperations.equals(issue, null)) && QueryOperations.contains(IssueAssigneeService.getAssignees(AssociationSemantics.getToOne(issue, "project")), user)) {
      return true;
    }
    return false;
  }

  /**
   * Reports whether the issue's build field already holds a value that should block stamping with
   * `build`.
   */
  private boolean containsIssueBuild(final Entity issue, final Entity build, final Entity entity) {
    final Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype");
    // An empty field never blocks, whatever kind of field it is.
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getValue(issue, prototype) == null) {
      return false;
    }
    // For a multi-value field, only a build of the same TeamCity build type blocks. An issue
    // holding builds of type A can still receive one of type B.
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof MultiBuildFieldType) {
      final Iterable<Entity> builds = Sequence.fromIterable(((MultiBuildFieldType) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype)).getValue(issue, prototype)).toListSequence();
      final String buildTypeId = TeamcityBuild.get(build).getBuildTypeId();
      return !(QueryOperations.isEmpty(Sequence.fromIterable(builds).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return equal(TeamcityBuild.get(it).getBuildTypeId(), buildTypeId);
        }
      })));
    }
    // A single-value field that already has any value blocks, so `issueMatches` never overwrites
    // an existing value.
    return true;
  }

  /**
   * For a multi-value build field, appends `build` to the issue's current builds; otherwise sets
   * the field to `build`.
   */
  private void addOrReplaceValue(final Entity issue, final Entity build, final Entity entity) {
    // append to multi-build fields, replace the value of single build fields
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype")) instanceof MultiBuildFieldType) {
      final Entity type = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype");
      final Iterable<Entity> builds = ((MultiBuildFieldType) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(type, "CustomFieldPrototype")).getType(type)).getValue(issue, type);
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(type, "CustomFieldPrototype")).setValue(issue, QueryOperations.concat(builds, QueryOperations.singleton(build)), type);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"), "CustomFieldPrototype")).setValue(issue, build, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"));
    }
  }

  /**
   * Applies the build value and the mapping's command to one issue. All of it runs in its own
   * committed session with the maintainer as the temporary principal.
   */
  private void processIssue(final Entity issue, final Entity youtrackBuild, final Build teamcityBuild, final Entity entity) {
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
        // As in `findOrCreateBuild`, the caller's session is suspended so each issue's edits are
        // committed on their own and are not undone by a later failure in the build loop.
        final TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
        if (outerSession != null) {
          TransientStoreUtil.suspend(outerSession);
        }
        try {
          final TransientStoreSession innerSession = DnqUtils.beginTransientSession("processIssue_0", false);
          try {
            // mark changes as made by the TeamCity integration
            NotificationAnalyzerJob.addUserObject(TC_INTEGRATION_FLAG);
            // Without a build field only the command is applied, and `youtrackBuild` may then be
            // null.
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null))) {
              ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addOrReplaceValue(issue, youtrackBuild, entity);
            }

            // run command
            if (StringUtils.isNotEmpty(StringUtils.trim((String) PrimitiveAssociationSemantics.get(entity, "command", String.class, null)))) {
              // substitute ${build} with actual teamcity build number    
              final String command = ((String) PrimitiveAssociationSemantics.get(entity, "command", String.class, null)).replace("${build}", teamcityBuild.number);

              // The command is parsed as if typed on this single issue inside its own project. A
              // number of 1234 turns "Fixed in build ${build}" into "Fixed in build 1234".
              final Context context = new Context();
              context.setProject(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue));
              context.setSelectedIssues(ListSequence.<Entity>fromListAndArray(new ArrayList<Entity>(), issue));
              final ICommandList commandList = CommandUtil.parse(command, context);
              // A command that does not parse is only logged at debug level and leaves the issue
              // unchanged apart from the build field.
              if (commandList.hasErrors()) {
                if (log.isDebugEnabled()) {
                  log.debug("Can't apply command [" + command + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]: " + commandList.getText());
                }
              } else {
                commandList.execute(null);
              }
            }

          } catch (Throwable throwable) {
            TransientStoreUtil.abort(throwable, innerSession);
            throw new RuntimeException("Actual throws is inside about.");
          } finally {
            TransientStoreUtil.commit(innerSession);
          }
        } finally {
          if (outerSession != null) {
            DnqUtils.resumeTransientSession(outerSession);
          }
        }
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, so one issue that cannot be updated does not stop the
      // others.
      if (log.isWarnEnabled()) {
        log.warn("TeamCity Integration: Failed to set Fixed in Build field or apply command from mapping. Reason: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("TeamCity Integration: Failed to set Fixed in Build field or apply command from mapping.", e);
      }
    } finally {
      // Runs last, after the principal is reset, so the flag is removed even when setup or the
      // session itself fails.
      NotificationAnalyzerJob.removeUserObject(TC_INTEGRATION_FLAG);
    }
  }


  /**
   * Selects the first build-type field of the project, as listed by `getBuildFields`.
   */
  public void resetBuildField(final Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "buildField", QueryOperations.getFirst(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).getBuildFields(entity)));
  }

  /**
   * Lists the project fields whose prototype type is a bundle field with key "CUSTOM_BUILD", cast
   * to the bundle field type. A mapping without a project gets an empty result.
   */
  public Iterable<Entity> getBuildFields(final Entity entity) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields"))).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          BundleCustomFieldType fieldType = asOrNull(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")), BundleCustomFieldType.class);
          return fieldType != null && "CUSTOM_BUILD".equals(fieldType.getKey());
        }
      }).select(new ISelector<Entity, Entity>() {
        public Entity select(final Entity it) {
          return DnqUtils.cast(it, "BundleProjectCustomField");
        }
      });
    }
    return new StaticTypedIterableDecorator("BundleProjectCustomField", EntityIterableBase.EMPTY);
  }


  /**
   * Returns the first mapping linked to project `p`. If several mappings point to the same
   * project, the rest are not returned here.
   */
  public static Entity find(final Entity p) {
    return QueryOperations.getFirst(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", p)));
  }


  /**
   * Null-safe inequality: two nulls are equal, and a null and a non-null value differ.
   */
  private static boolean notEqual(Object a, Object b) {
    return a != null ? !a.equals(b) : b != null;
  }

  /**
   * Null-safe equality, the mirror of `notEqual`, used to compare build type ids that may be null.
   */
  private static boolean equal(Object a, Object b) {
    return a != null ? a.equals(b) : b == null;
  }

  /**
   * Casts `o` to `type` when it is an instance of it, and returns null otherwise, including for a
   * null `o`.
   */
  private static <T> T asOrNull(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
