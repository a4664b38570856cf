/*
 * Implements behaviour for persistent User entities: creation with license checks and default
 * wiring, validation before flush, notifications, permission and issue-visibility queries, draft
 * handling and merging one user into another. Each instance method takes the User it acts on as
 * its last parameter, and the instance is fetched with DnqUtils.getPersistentClassInstance under
 * the key that run() registers. The before-flush trigger and several static helpers compare counts
 * of unbanned users and reporters against the seat numbers from CharismaLicenseChecker. Most of
 * these comparisons lock the charismaLicenseChecker bean. Permission lookups mostly go to the
 * userPermissionsCache bean. Notification methods wrap templates in closures and queue
 * SendNotificationJob objects on the notificationJobProcessor bean.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.notificationTemplates.BackupStatus_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.ImportStatus_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueCommentJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueComment_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueNotice_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueTagJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueTag_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueVoteJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueVote_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NewIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NoticeIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.notificationTemplates.ResolveIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.ResolveIssue_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.UpdatedIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.UpdatedIssue_HtmlTemplateComponent;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionAux;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistent.ActivityStateImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.plugins.UserMergeHandlers;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.NotificationAnalyzerJob;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.userManagement.runtime.user.AvatarImpl;
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.GenericSort;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * One instance serves every User entity, so no per-user state is kept in fields; the user is
 * always the trailing entity argument, and static members work on the whole store rather than on
 * one user.
 */
public class UserImpl extends BaseUserImpl {

    /**
     * Type key used both by run() to register this instance and by the static constructor methods
     * to look it up again; the two must match for construction to work.
     */
    private static String __ENTITY_TYPE__ = "User";

    public static final int WELCOME_TABS_TOTAL = 2;

    public static final int MAX_FIELD_LENGTH = 50;

    public static final String VOTED_ISSUES_VIEW_NAME = "Voted Issues";

    /**
     * Prefix of every ConstraintsValidationException raised by tryDelegatePermissions; the
     * permission's visible name and, where relevant, " on all projects" or " on project <name>"
     * are appended to it.
     */
    public static final String PRINCIPAL_INVOLVE_MESSAGE = "You cannot grant a permission that you don't have yourself: ";

    /**
     * Registers this object as the persistent class instance for "User"; the static constructor
     * methods and every getPersistentClassInstance(..., "User") call depend on this having run
     * first.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Normal creation path: the license check runs before register, so a creation over the seat
     * limit throws before any profile, search request or group link exists.
     */
    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        checkLisenceOnCreation(entity);
        register(entity);
        return entity;
    }

    /**
     * Creation path without the license check; only createFakeUser reaches it, via the private
     * constructor(true). The boolean only selects this overload and is not read.
     */
    protected Entity _constructor(boolean fake, String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        register(entity);
        return entity;
    }

    /**
     * Reuses the license-checked constructor, then sets the login and writes a security log entry
     * that names it.
     */
    protected Entity _constructor(String login, String _entityType_) {
        Entity entity = _constructor(_entityType_);
        PrimitiveAssociationSemantics.set(entity, "login", login, String.class);

        SecurityLog.info("user " + login + " created");
        return entity;
    }

    /**
     * Shared subject builder for issue notifications. The first argument is read as an Issue, the
     * third supplies the header text, and the second is unused. Trace: application name "Tracker",
     * header value "Updated", issue id "ABC-12" and summary "Crash" give "[Tracker, Updated] Issue
     * ABC-12: Crash".
     */
    private static final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> MAIL_SUBJECT_FUNCTION = new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
        public String invoke(Entity i, Entity u, NotificationHeader h) {
            return "[" + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ", " + h.getValue() + "] Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i) + ": " + (String) PrimitiveAssociationSemantics.get(i, "summary", String.class, null);
        }
    };

    /**
     * Unchecked creation path that takes a login. It builds the profile, search request and
     * auto-join groups itself instead of calling register, so "registered" is not stamped. It also
     * creates the user's "Star" tag up front.
     */
    protected Entity _constructor(String login, boolean fake, String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        AggregationAssociationSemantics.setOneToOne(entity, "profile", "user", UserProfileImpl.constructor());
        SearchRequestImpl.getSearchRequest(entity);
        PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
        // Every UserGroup whose addNewUser flag is true gets the new user as a member; no such
        // group means no memberships.
        for (Entity group : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("addNewUser", true))))) {
            UndirectedAssociationSemantics.createManyToMany(entity, "groups", "users", group);
        }
        IssueTagImpl.getTag(entity, "Star", true);

        SecurityLog.info("user " + login + " created");
        return entity;
    }

    /**
     * A user whose current login is one of UserService.HOLLY_COWS cannot be removed; the check
     * throws before the log line or super.destructor runs. A null login is checked as "<no user>".
     */
    public void destructor(Entity entity) {
        checkOldLogin(((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>")), "Removing", entity);

        // Logged before super.destructor, while the full name and login can still be read.
        SecurityLog.info("user " + getVisibleNameWithLogin(entity) + " deleted");
        super.destructor(entity);
    }

    /**
     * The result of super.getDisplayName is discarded. The text is built from the old value of
     * login, so a user renamed from "bob" to "rob" in the current transaction is still shown as
     * user "bob".
     */
    public String getDisplayName(Entity entity) {
        super.getDisplayName(entity);
        return "user \"" + ((String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "login", String.class, "<no user>")) + "\"";
    }

    /**
     * Shared setup for the checked and fake constructors: stamps "registered" with the current
     * time in milliseconds, attaches a fresh profile, makes sure a search request exists and joins
     * the auto-join groups.
     */
    private void register(Entity entity) {
        PrimitiveAssociationSemantics.set(entity, "registered", System.currentTimeMillis());

        AggregationAssociationSemantics.setOneToOne(entity, "profile", "user", UserProfileImpl.constructor());

        SearchRequestImpl.getSearchRequest(entity);
        for (Entity group : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("addNewUser", true))))) {
            UndirectedAssociationSemantics.createManyToMany(entity, "groups", "users", group);
        }
    }

    /**
     * Throws when the given login equals any entry of UserService.HOLLY_COWS; equalsNullSafe lets
     * a null login match a null entry. For action "Renaming" and login L the message reads
     * "Renaming L is prohibited".
     */
    private void checkOldLogin(String login, String action, Entity entity) {
        for (String hollyCow : UserService.HOLLY_COWS) {
            if (equalsNullSafe(login, hollyCow)) {
                // This exception pattern recurs throughout the class: a removed entity is left out
                // of the UserConstraintValidationException, and any other entity is attached to
                // it.
                throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException((action + " " + login + " is prohibited"))) : new ConstraintsValidationException(new UserConstraintValidationException((action + " " + login + " is prohibited"), (TransientEntity) entity));
            }
        }
    }

    /**
     * Runs the user-level validations on flush, in this order: guest restriction, permitted-group
     * license, protected login, login format, fullName default, reporter recount, seat checks for
     * new users and then for changed roles or groups. Any failed check throws
     * ConstraintsValidationException.
     */
    public void executeBeforeFlushTrigger(Entity entity) {

        super.executeBeforeFlushTrigger(entity);
        // Only existing users are covered, and the test is on the login of the current resident,
        // not on the edited user. While "guest" is acting, changes to fullName, email,
        // jabberAccountName or avatar are rejected.
        if (!(EntityOperations.isNew(entity)) && equalsNullSafeOther(((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "login", String.class, "<no user>")), "guest") && ((EntityOperations.hasChanges((TransientEntity) entity, "fullName") || EntityOperations.hasChanges((TransientEntity) entity, "email") || EntityOperations.hasChanges((TransientEntity) entity, "jabberAccountName") || EntityOperations.hasChanges((TransientEntity) entity, "avatar")))) {
            throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("The operation is prohibited for guest"))) : new ConstraintsValidationException(new UserConstraintValidationException(("The operation is prohibited for guest"), (TransientEntity) entity));
        }

        if (EntityOperations.hasChanges((TransientEntity) entity, "userRoles")) {
            PermittedGroupUtil.checkLicenseForPermissions(entity);
        }
        // The old login is checked, so a user that currently holds a protected login cannot be
        // renamed away from it. The new value is only checked for spaces below.
        if (EntityOperations.hasChanges((TransientEntity) entity, "login")) {
            checkOldLogin(((String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "login", String.class, "<no user>")), "Renaming", entity);
        }
        String login = (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
        // isValidLogin accepts empty names and rejects any name that contains a space character.
        if (!(isValidLogin(login))) {
            throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Restricted character ' ' in the name"))) : new ConstraintsValidationException(new UserConstraintValidationException(("Restricted character ' ' in the name"), (TransientEntity) entity));
        }
        // A user with an empty fullName takes its login as fullName whenever the login changes.
        // For example, a new user "jdoe" with no full name is flushed with fullName "jdoe".
        if (EntityOperations.hasChanges((TransientEntity) entity, "login") && StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null)))) {
            PrimitiveAssociationSemantics.set(entity, "fullName", ((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>")), String.class);
        }

        // The reporter flag of a new user is computed before checkLicenseForNewUser, which picks
        // its seat pool by that flag.
        if (EntityOperations.isNew(entity)) {
            recountReporterProperty(entity);
        }
        // A new user that is already banned takes no seat and skips the check. The banned value is
        // unboxed, so it must not be null here.
        if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null)) && EntityOperations.isNew(entity)) {
            checkLicenseForNewUser(entity);
        }
        if (EntityOperations.hasChanges((TransientEntity) entity, "userRoles")) {
            checkLicenseForUserRoles(entity);
        }
        if (EntityOperations.hasChanges((TransientEntity) entity, "groups")) {
            checkLicenseForUserGroups(entity);
        }
    }

    /**
     * Called from the checked constructor before register. It fails when the unbanned user count
     * has already reached user seats plus reporter seats.
     */
    protected void checkLisenceOnCreation(Entity entity) {
        if (!(canBeCreatedManually())) {
            throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions: users limit exceeded."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions: users limit exceeded."), (TransientEntity) entity));
        }
    }

    /**
     * Handles a role change for a user flagged as reporter. When the added roles are not all
     * reporter roles, the user needs a full seat. For an unbanned user, a negative available count
     * in the current transaction rejects the change; otherwise the reporter flag is cleared. A
     * user not flagged as reporter just has the flag recomputed.
     */
    private void checkLicenseForUserRoles(Entity entity) {
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null)) {
            if (!(IsReporterUtil.isReportersUserRoles(AssociationSemantics.getAddedLinks((TransientEntity) entity, "userRoles")))) {
                if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null)) && getAvailableUsersCountForCurrentTransaction() < 0) {
                    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't change role due to license restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't change role due to license restrictions"), (TransientEntity) entity));
                }
                PrimitiveAssociationSemantics.set(entity, "reporter", false, Boolean.class);
            }
        } else {
            recountReporterProperty(entity);
        }
    }

    /**
     * Same rule as checkLicenseForUserRoles, applied to added group links with
     * IsReporterUtil.isReportersGroups.
     */
    public void checkLicenseForUserGroups(Entity entity) {
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null)) {
            if (!(IsReporterUtil.isReportersGroups(AssociationSemantics.getAddedLinks((TransientEntity) entity, "groups")))) {
                if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null)) && getAvailableUsersCountForCurrentTransaction() < 0) {
                    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Chan't change group dur to license restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(("Chan't change group dur to license restrictions"), (TransientEntity) entity));
                }
                PrimitiveAssociationSemantics.set(entity, "reporter", false, Boolean.class);
            }
        } else {
            recountReporterProperty(entity);
        }
    }

    /**
     * Locks the license checker bean so that threads running these checks count and compare one at
     * a time. A reporter needs room in the combined pool: with 10 user seats, 5 reporter seats and
     * 15 unbanned users, 15 + 1 > 15 rejects the new user. A full user needs at least one
     * available full seat in the current transaction.
     */
    public void checkLicenseForNewUser(Entity entity) {
        synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
            if ((Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null)) {
                if (getAllUsersSizeForLicenseCheck() + 1 > CharismaLicenseChecker.getUserCount() + CharismaLicenseChecker.getReporterCount()) {
                    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions."), (TransientEntity) entity));
                }
            } else if (getAvailableUsersCountForCurrentTransaction() < 1) {
                throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't create user due to license restrictions."), (TransientEntity) entity));
            }
        }
    }

    /**
     * Overwrites the stored reporter flag with the result of IsReporterUtil.calculateIsReporter,
     * dropping any earlier value.
     */
    public void recountReporterProperty(Entity entity) {
        PrimitiveAssociationSemantics.set(entity, "reporter", IsReporterUtil.calculateIsReporter(entity), Boolean.class);
    }

    /**
     * Typed empty "ProjectCustomField" iterable that callers can return instead of null.
     */
    public static final Iterable<Entity> EMPTY_PROJECT_CUSTOM_FIELDS = new StaticTypedIterableDecorator("ProjectCustomField", EntityIterableBase.EMPTY);

    /**
     * Looks up the first project with the exact short name and throws IllegalArgumentException
     * when none exists. The issue is created for the current resident, not for the user passed in.
     */
    public Entity createNewIssue(String shortName, Entity entity) {
        Entity project = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "Project", new PropertyEqual("shortName", shortName)));
        if (EntityOperations.equals(project, null)) {
            throw new IllegalArgumentException(("Project with short name: \"" + shortName + "\" not found."));
        } else {
            return IssueImpl.createIssueWithNumberInProject(CurrentUserResidence.getResident(), project);
        }
    }

    public DateTimeZone getTimeZone(Entity entity) {
        // A session is opened only when the caller has none, and only that session is aborted or
        // committed here; a caller's session is left to the caller.
        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("getTimeZone_0");
        try {
            String timezoneId = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "profile"), "timezoneId", String.class, null);
            // The zone is returned with its full rules, so it follows daylight saving shifts. An
            // empty profile time zone falls back to the application default.
            return DateTimeZone.forTimeZone(TimeZone.getTimeZone((StringUtils.isEmpty(timezoneId) ? ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData"))) : timezoneId)));
        } catch (Throwable e) {
            if (ownsSession) {
                TransientStoreUtil.abort(e, transientSession);
            }
            // RuntimeExceptions are rethrown unchanged; any other Throwable is wrapped in a
            // RuntimeException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (ownsSession) {
                TransientStoreUtil.commit(transientSession);
            }
        }
    }

    /**
     * Returns fullName, or the login when fullName is null or empty, for example "Jane Doe" or
     * "jdoe".
     */
    public String getVisibleName(Entity entity) {
        return (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null))) ? (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null));
    }

    /**
     * Like getVisibleName, but a non-empty fullName is followed by the login in parentheses: "Jane
     * Doe" with login "jdoe" gives "Jane Doe (jdoe)". With an empty fullName only "jdoe" is
     * returned.
     */
    public String getVisibleNameWithLogin(Entity entity) {
        return (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null))) ? (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null) + " (" + (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") + ")");
    }

    /**
     * Appends a space and the email when the email is not empty. Otherwise the result is the same
     * as getVisibleNameWithLogin.
     */
    public String getVisibleNameWithLoginAndEmail(Entity entity) {
        String result = getVisibleNameWithLogin(entity);
        if (StringUtils.isNotEmpty(((String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null)))) {
            result += ' ' + (String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
        }
        return result;
    }

    /**
     * Regular users get their own profile link. The guest's profile comes from userAux, keyed by
     * the identity hash code of the map that getPermissionsMap returns, so a different map
     * instance yields a different key.
     */
    public Entity getUserProfile(Entity entity) {
        return (!(isGuest(entity)) ? AssociationSemantics.<Entity>getToOne(entity, "profile") : ((UserAux) ServiceLocator.getBean("userAux")).getOrCreateGuestProfile(System.identityHashCode(getPermissionsMap(entity))));
    }

    public boolean isBanned(Entity entity) {
        // Unboxes the stored flag; a null banned value would throw here.
        return (Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null);
    }

    public boolean bannedHasChanges(Entity entity) {
        return EntityOperations.hasChanges((TransientEntity) entity, "banned");
    }

    /**
     * Banning is refused for the current resident themselves, and for the guest when the license
     * carries BAN_GUEST_FORBIDDEN. Unbanning a banned user needs room in the combined seat pool. A
     * non-reporter also needs a full seat counted by getAvailableUsersCount, outside the current
     * session. Unbanning a user who is not banned only writes false.
     */
    public void setBanned(boolean value, Entity entity) {
        if (value) {
            if (EntityOperations.equals(CurrentUserResidence.getResident(), entity)) {
                throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("User can't ban himself!"))) : new ConstraintsValidationException(new UserConstraintValidationException(("User can't ban himself!"), (TransientEntity) entity));
            }
            if (isGuest(entity) && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
                throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Guest can't be banned due to license restrictions."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Guest can't be banned due to license restrictions."), (TransientEntity) entity));
            }
            PrimitiveAssociationSemantics.set(entity, "banned", true, Boolean.class);
        } else {
            if (isBanned(entity)) {

                if (!(canBeCreatedManually())) {
                    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't unban user due to license restrictions."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't unban user due to license restrictions."), (TransientEntity) entity));
                }

                // Here the test is "<= 0" on the committed count, while the flush-time role and
                // group checks reject only below zero on the current-transaction count.
                if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null)) && getAvailableUsersCount() <= 0) {
                    throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't unban user due to license restrictions."))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't unban user due to license restrictions."), (TransientEntity) entity));
                }
            }
            PrimitiveAssociationSemantics.set(entity, "banned", false, Boolean.class);
        }
    }

    /**
     * Each "." becomes " dot " and each "@" becomes " at " in the stored email; a null email gives
     * null.
     */
    public String getScrambledEmail(Entity entity) {
        return ((String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null) != null ? ((String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null)).replaceAll("\\.", " dot ").replaceAll("\\@", " at ") : null);
    }

    /**
     * The plain password is hashed with SHA-256 and compared with the stored value. setHashed is
     * called only when they differ, so setting the same password again records no change.
     */
    public void updatePassword(String notHashedPassword, Entity entity) {

        if (notEqualsNullSafe(MessageDigestUtil.sha256(notHashedPassword), ((String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null)))) {
            PrimitiveAssociationSemantics.setHashed(entity, "password", notHashedPassword);
        }
    }

    /**
     * Takes the user's groups that have an icon, ordered by getUsersCount through GenericSort.
     * With no first argument, the last group in that order is returned.
     */
    public Entity getMostRelatedGroup(final Entity i, Entity entity) {
        Iterable<Entity> byCount = QueryOperations.<Entity>query(QueryOperations.<Entity>query(getUserGroups(entity), "UserGroup", new UnaryNot(new LinkEqual("icon", null))), "UserGroup", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
                return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsersCount(it);
            }
        }), true));
        if (EntityOperations.equals(i, null)) {
            return QueryOperations.<Entity>getLast(byCount);
        }
        // The running maximum starts at -1, so even a relevance of 0 sets mostRelated. The return
        // below still prefers the last group unless some relevance was above 0.
        final Wrappers._int maxRelevance = new Wrappers._int(-1);
        final Wrappers._T<Entity> mostRelated = new Wrappers._T<Entity>(null);
        Sequence.fromIterable(byCount).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                int gr = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getRelevance(i, it);
                // The comparison is strict, so on a tie the earlier group in the order wins.
                // Relevances 0, 2, 2 select the second group.
                if (gr > maxRelevance.value) {
                    maxRelevance.value = gr;
                    mostRelated.value = it;
                }
            }
        });
        return ((maxRelevance.value > 0 ? mostRelated.value : QueryOperations.<Entity>getLast(byCount)));
    }

    public Entity getMostRelatedGroup(Entity entity) {
        return getMostRelatedGroup(null, entity);
    }

    /**
     * A user counts as online only when the session manager reports an active session and the
     * profile has not disabled online-status tracking; the profile flag is unboxed.
     */
    public boolean isOnline(Entity entity) {
        return ((SessionManager) ServiceLocator.getBean("sessionManager")).isOnline(entity) && !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "profile"), "disableTrackingOnlineStatus", Boolean.class, null));
    }

    /**
     * Delegates to the userLoginTracker bean, which receives the user entity.
     */
    public void updateLastActivity(Entity entity) {
        ((jetbrains.charisma.main.UserLoginTracker) ServiceLocator.getBean("userLoginTracker")).track(entity);
    }

    public boolean hasOverdueActivities(Entity entity) {
        // True when at least one of the user's activities is in the OVERDUE state.
        return !(QueryOperations.isEmpty(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Activity", AssociationSemantics.<Entity>getToMany(entity, "activities")), "Activity", new LinkEqual("state", ActivityStateImpl.OVERDUE.get()))));
    }

    public int getActivitiesCount(Entity entity) {
        // Counts activities in any state other than RESOLVED, so OVERDUE ones are included.
        return QueryOperations.getSize(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Activity", AssociationSemantics.<Entity>getToMany(entity, "activities")), "Activity", new UnaryNot(new LinkEqual("state", ActivityStateImpl.RESOLVED.get()))));
    }

    /**
     * Watching means linking the issue to the user's "Star" tag, which is created first if
     * missing; the same tag is made eagerly by one constructor.
     */
    public void watchIssue(Entity issue, Entity entity) {
        Entity tag = IssueTagImpl.getTag(entity, "Star", true);
        UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
    }

    /**
     * Looks up the tag without creating it, so unwatching when no "Star" tag exists does nothing.
     */
    public void unwatchIssue(Entity issue, Entity entity) {
        Entity tag = IssueTagImpl.getTag(entity, "Star", false);
        if (!EntityOperations.equals(tag, null)) {
            UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
        }
    }

    public Entity getTag(String name, boolean createIfNotExists, Entity entity) {
        return IssueTagImpl.getTag(entity, name, createIfNotExists);
    }

    public Entity getSharedTag(String name, Entity entity) {
        // Finds the first tag with this exact name that the user does not own, among those that
        // whereSharedIsVisible lets the user see, cast to IssueTag.
        return DnqUtils.<Entity>cast(QueryOperations.<Entity>getFirst(WatchFolderImpl.<Entity>whereSharedIsVisible(entity, QueryOperations.<Entity>query(null, "IssueTag", new And(new UnaryNot(new LinkEqual("owner", entity)), new PropertyEqual("name", name))))), "IssueTag");
    }

    /**
     * Each notify method hands deferredNotify an email body closure (previous, current, sender,
     * reason) and a Jabber body closure (previous, current, reason). Only the email closures call
     * addAndCheckIfNotified, and only when they return text. Here the sender is
     * getHistoryUpdatedBy of the job's v1 issue, and the email closure always returns text.
     */
    public void notifyNewIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity entity) {
        deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.v1, "Issue")).getHistoryUpdatedBy(job.v1), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                String text = new NewIssue_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getEmailReason()).append$From(u).asString();
                ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                return text;
            }
        }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, final Reason rs) {
                return new NewIssueJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getJabberReason()).asString();
            }
        }, CharismaNotificationHeader.CREATED_ISSUE, reason, entity);
    }

    /**
     * Only a recipient who is among the issue's assignees gets email text and is marked as
     * notified; everyone else gets null. The Jabber closure does not check this. The header is
     * ASSIGNED_ISSUE.
     */
    public void notifyResolveIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity entity) {
        deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.v1, "Issue")).getHistoryUpdatedBy(job.v1), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                if (QueryOperations.<Entity>contains(((Iterable<Entity>) IssueAssigneeService.getIssueAssignees(job.nonHistoricalIssue)), entity)) {
                    String text = new ResolveIssue_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getEmailReason()).append$From(u).asString();
                    ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                    return text;

                } else {
                    return null;
                }
            }
        }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, final Reason rs) {
                return new ResolveIssueJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getJabberReason()).asString();
            }
        }, CharismaNotificationHeader.ASSIGNED_ISSUE, reason, entity);
    }

    public void notifyUpdatedIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity entity) {
        deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.v1, "Issue")).getHistoryUpdatedBy(job.v1), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                // A one-element array is used because an anonymous class cannot assign a captured
                // local. The template gets the array, and it is read after asString; it starts
                // false, so text is returned only if the template sets it.
                final boolean[] hasChanges = new boolean[1];
                // The template gets both the non-historical issue and the closure's current and
                // previous arguments, so it can show the current state next to the compared
                // versions.
                String text = new UpdatedIssue_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(job.nonHistoricalIssue).append$Current(r).append$PrevIssue(p).append$Reason(rs.getEmailReason()).append$HasChanges(hasChanges).append$From(u).asString();
                if (hasChanges[0]) {
                    ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                    return text;

                } else {
                    return null;
                }
            }
        }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, final Reason rs) {
                // The Jabber body applies the same test with its own flag, but marks nothing as
                // notified.
                final boolean[] hasChanges = new boolean[1];
                String text = new UpdatedIssueJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$Current(job.nonHistoricalIssue).append$User(entity).append$Issue(r).append$PrevIssue(p).append$Reason(rs.getJabberReason()).append$HasChanges(hasChanges).asString();
                return (hasChanges[0] ? text : null);
            }
        }, CharismaNotificationHeader.UPDATED_ISSUE, reason, entity);
    }

    public void notifyIssueVotesChanged(final NotificationAnalyzerJob job, final Entity voter, final Reason reason, final Entity entity) {
        // Whether this is an unvote is fixed when the method is called: the voter is no longer
        // among the issue's voters. Both closures use that captured value when they run later.
        final boolean unvote = !(QueryOperations.<Entity>contains(((Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(job.nonHistoricalIssue, "voters"))), voter));
        // The voter is passed as the sender, so shouldNotify checks a voter's own vote against
        // their notifyMeOnMychanges setting.
        deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, voter, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                final boolean[] hasChanges = new boolean[1];
                String text = new IssueVote_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(job.nonHistoricalIssue).append$Prev(p).append$Reason(rs.getEmailReason()).append$HasChanges(hasChanges).append$From(u).append$Unvote(unvote).asString();
                if (hasChanges[0]) {
                    ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                    return text;

                } else {
                    return null;
                }
            }
        }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, final Reason rs) {
                final boolean[] hasChanges = new boolean[1];
                String text = new IssueVoteJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Prev(p).append$Reason(rs.getJabberReason()).append$HasChanges(hasChanges).append$From(voter).append$Unvote(unvote).asString();
                return (hasChanges[0] ? text : null);
            }
        }, CharismaNotificationHeader.ISSUE_VOTE, reason, entity);
    }

    public void notifyIssueTagged(final NotificationAnalyzerJob job, final Entity tagger, final Entity tag, final boolean untag, final Reason reason, final Entity entity) {
        // The tagger is the sender, and untag chooses between the ISSUE_UNTAGGED and ISSUE_TAGGED
        // headers.
        deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, tagger, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                final boolean[] hasChanges = new boolean[1];
                String text = new IssueTag_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(job.nonHistoricalIssue).append$Reason(rs.getEmailReason()).append$HasChanges(hasChanges).append$Tagger(tagger).append$Tag(tag).append$Untag(untag).asString();
                if (hasChanges[0]) {
                    ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                    return text;

                } else {
                    return null;
                }
            }
        }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, final Reason rs) {
                final boolean[] hasChanges = new boolean[1];
                String text = new IssueTagJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getJabberReason()).append$HasChanges(hasChanges).append$Tagger(tagger).append$Tag(tag).append$Untag(untag).asString();
                return (hasChanges[0] ? text : null);
            }
        }, (untag ? CharismaNotificationHeader.ISSUE_UNTAGGED : CharismaNotificationHeader.ISSUE_TAGGED), reason, entity);
    }

    public void notifyIssueNoticed(final NotificationAnalyzerJob job, final Reason reason, final Entity user, final boolean leader, final Entity who, final Entity entity) {
        // Nothing is queued unless the recipient's profile has recieveTouchNotifications set; the
        // value is unboxed, so null would throw.
        if (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "profile"), "recieveTouchNotifications", Boolean.class, null))) {
            deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, who, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
                public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                    // The email body takes the sender argument u as Who, while the Jabber body
                    // uses the captured who; both come from the same who passed as sender.
                    String text = new IssueNotice_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getEmailReason()).append$Leader(leader).append$Who(u).asString();
                    ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                    return text;

                }
            }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
                public String invoke(Entity p, Entity r, final Reason rs) {
                    return new NoticeIssueJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Reason(rs.getJabberReason()).append$Leader(leader).append$Who(who).asString();
                }
            }, CharismaNotificationHeader.ISSUE_NOTICE, reason, entity);
        }
    }

    public void notifyIssueComment(final NotificationAnalyzerJob job, final Entity comment, final Reason reason, final Entity entity) {
        // Read access to the comment is checked when the job is queued and again inside both
        // closures when they run. A recipient who loses access in between gets null instead of
        // text.
        if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(entity, OperationImpl.READ.get(), comment)) {
            final Entity updatedBy = AssociationSemantics.<Entity>getToOne(comment, "updatedBy");
            // The sender is the comment's last updater, or its author if it was never updated.
            Entity updater = (EntityOperations.equals(updatedBy, null) ? AssociationSemantics.<Entity>getToOne(comment, "author") : updatedBy);
            deferredNotify((NotificationAnalyzerJob) job, MAIL_SUBJECT_FUNCTION, updater, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
                public String invoke(Entity p, Entity r, Entity u, final Reason rs) {
                    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(entity, OperationImpl.READ.get(), comment)) {
                        String text = new IssueComment_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Comment(comment).append$Reason(rs.getEmailReason()).append$From(u).asString();
                        ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(entity, job.nonHistoricalIssue);
                        return text;

                    } else {
                        return null;
                    }
                }
            }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
                public String invoke(Entity p, Entity r, final Reason rs) {
                    return (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(entity, OperationImpl.READ.get(), comment) ? new IssueCommentJabber_HtmlTemplateComponent(new HashMap<String, Object>()).append$User(entity).append$Issue(r).append$Comment(comment).append$Reason(rs.getJabberReason()).asString() : null);
                }
            }, CharismaNotificationHeader.COMMENTED_ISSUE, reason, entity);
        }
    }

    /**
     * Opens its own session only when none is current. It sends right away with suffix "i", with
     * the user as both sender and recipient. There is no Jabber body and no reason.
     */
    public void notifyImportStatus(final Throwable t, final String project, final String progress, final Entity entity) {

        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("notifyImportStatus_0");
        try {
            instantUnconditionalNotify("i", new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
                public String invoke(Entity p, Entity u, NotificationHeader h) {
                    return "Import status";
                }
            }, entity, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
                public String invoke(Entity p, Entity r, Entity u, final Reason reason) {
                    return new ImportStatus_HtmlTemplateComponent(new HashMap<String, Object>()).append$T(t).append$P(project).append$Progess(progress).asString();
                }
            }, null, CharismaNotificationHeader.IMPORT_STATUS, null, entity);
        } catch (Throwable e) {
            if (ownsSession) {
                TransientStoreUtil.abort(e, transientSession);
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (ownsSession) {
                TransientStoreUtil.commit(transientSession);
            }
        }
    }

    /**
     * Sends right away with suffix "b", with no session handling of its own, so the caller must
     * supply a session if the queue needs one.
     */
    public void notifyBackupStatus(final Throwable t, final Entity entity) {
        instantUnconditionalNotify("b", new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
            public String invoke(Entity p, Entity u, NotificationHeader h) {
                return "Database backup status";
            }
        }, entity, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
            public String invoke(Entity p, Entity r, Entity u, final Reason reason) {
                return new BackupStatus_HtmlTemplateComponent(new HashMap<String, Object>()).append$T(t).asString();
            }
        }, null, CharismaNotificationHeader.BACKUP_STATUS, null, entity);
    }

    /**
     * Dispatches through the registered User instance to the four-argument form with
     * ignoreNotifyOnOwnChangesSetting false, so the recipient's notifyMeOnMychanges setting
     * applies.
     */
    public void notify(final String subject, final String body, Entity entity) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).notify(subject, body, false, entity);
    }

    public void notify(final String subject, final String body, boolean ignoreNotifyOnOwnChangesSetting, Entity entity) {
        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("notify_0");
        try {
            // With the flag set, the message is queued without shouldNotify, so banned users are
            // included. Otherwise shouldNotify may drop it. In both cases the current resident is
            // the sender.
            if (ignoreNotifyOnOwnChangesSetting) {
                instantUnconditionalNotify("n", new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
                    public String invoke(Entity p, Entity u, NotificationHeader h) {
                        return subject;
                    }
                }, CurrentUserResidence.getResident(), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
                    public String invoke(Entity p, Entity r, Entity u, final Reason reason) {
                        return body;
                    }
                }, null, CharismaNotificationHeader.SIMPLE, null, entity);

            } else {
                instantConditionalNotify("n", new _FunctionTypes._return_P3_E0<String, Entity, Entity, NotificationHeader>() {
                    public String invoke(Entity p, Entity u, NotificationHeader h) {
                        return subject;
                    }
                }, CurrentUserResidence.getResident(), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
                    public String invoke(Entity p, Entity r, Entity u, final Reason reason) {
                        return body;
                    }
                }, null, CharismaNotificationHeader.SIMPLE, null, entity);
            }
        } catch (Throwable e) {
            if (ownsSession) {
                TransientStoreUtil.abort(e, transientSession);
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (ownsSession) {
                TransientStoreUtil.commit(transientSession);
            }
        }
    }

    /**
     * Banned recipients are skipped. If the recipient is also the change author, the profile's
     * notifyMeOnMychanges decides, unboxed; any other sender gives true. The third parameter is
     * not read.
     */
    private boolean shouldNotify(Entity to, Entity changeAuthor, Entity entity) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).isBanned(to)) {
            return false;
        }
        return (EntityOperations.equals(to, changeAuthor) ? ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(to, "profile"), "notifyMeOnMychanges", Boolean.class, null)).booleanValue() : true);
    }

    /**
     * Queues a job-bound notification with queueIn, unlike the instant variants, which call queue.
     * Nothing is queued when shouldNotify rejects the recipient.
     */
    private void deferredNotify(NotificationAnalyzerJob job, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subject, Entity from, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody, NotificationHeader header, Reason reason, Entity entity) {

        if (shouldNotify(entity, from, entity)) {
            ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(new SendNotificationJob(job, entity, from, subject, body, jabberBody, header, reason));
        }
    }

    /**
     * Queues immediately with no shouldNotify filter and an empty extra email header map.
     */
    public void instantUnconditionalNotify(String suffix, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subject, Entity from, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody, NotificationHeader header, Reason reason, Entity entity) {
        ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new SendNotificationJob(suffix, entity, from, subject, body, jabberBody, header, reason, MapSequence.<String, String>fromMap(new HashMap<String, String>())));
    }

    /**
     * Same as the entity-sender variant, but the sender is a plain email address and the caller
     * supplies the extra email headers.
     */
    public void instantUnconditionalNotify(String suffix, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subject, String fromEmail, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody, NotificationHeader header, Reason reason, Map<String, String> emailHeaders, Entity entity) {
        ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new SendNotificationJob(suffix, entity, fromEmail, subject, body, jabberBody, header, reason, emailHeaders));
    }

    public void instantConditionalNotify(String suffix, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subject, Entity from, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody, NotificationHeader header, Reason reason, Entity entity) {

        // Filtered through shouldNotify with the sender entity, so a recipient changing their own
        // data can opt out.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).shouldNotify(entity, from, entity)) {
            ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new SendNotificationJob(suffix, entity, from, subject, body, jabberBody, header, reason, MapSequence.<String, String>fromMap(new HashMap<String, String>())));
        }
    }

    public void instantConditionalNotify(String suffix, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super NotificationHeader> subject, String fromEmail, _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody, NotificationHeader header, Reason reason, Map<String, String> emailHeaders, Entity entity) {

        // Passes a null author to shouldNotify. A non-null recipient never equals null there, so
        // only the banned check can stop delivery.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).shouldNotify(entity, null, entity)) {
            ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new SendNotificationJob(suffix, entity, fromEmail, subject, body, jabberBody, header, reason, emailHeaders));
        }
    }

    public String getAvatarUrl(Entity entity) {
        // The default avatar size is 60.
        return getAvatarUrl(60, entity);
    }

    /**
     * Uses the avatar entity's URL at the requested size when one is linked, and otherwise the
     * bundled "youPicture.gif" placeholder from the classpath.
     */
    public String getAvatarUrl(Integer dimension, Entity entity) {
        String avatarUrl;
        if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "avatar"), null))) {
            avatarUrl = ((AvatarImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "avatar"), "Avatar")).getAvatarUrl(dimension, AssociationSemantics.<Entity>getToOne(entity, "avatar"));
        } else {
            avatarUrl = UrlUtil.getClasspathResourceUri("smartui/img/youPicture.gif", true);

        }
        return avatarUrl;
    }

    public Iterable<Entity> getPossibleGroupsToAdd(Entity entity) {
        // Every group except the user's direct ones; ancestors of those groups are not removed
        // here.
        return QueryOperations.<Entity>exclude(UserGroupRootImpl.getAllGroups(), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "groups")));
    }

    public List<Entity> getProjects(Entity permission, Entity entity) {
        // A temporary user, such as one from createFakeUser, sees every project, which matches
        // hasPermission returning true for temporary users.
        if (((TransientEntity) entity).isTemporary()) {
            return Sequence.<Entity>fromIterable(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("Project"))).toListSequence();
        }
        List<Entity> res = getProjectsNullable(permission, entity);
        return interpretProjectsSet(res, entity);
    }

    /**
     * Maps a missing permission, null, to an immutable empty list so callers can iterate without
     * checking for null; protected so subclasses can read the result differently.
     */
    protected List<Entity> interpretProjectsSet(List<Entity> res, Entity entity) {
        if (res == null) {
            return Collections.emptyList();
        }
        return res;
    }

    public List<Entity> getProjectsWithBeingImported(Entity permission, Entity entity) {
        // Rebuilds the permission map without the cache, keeping projects that still need to
        // continue an import; an absent permission still turns into an empty list.
        List<Entity> res = getPermissionToProjectSafe(true, entity).get(permission);
        return interpretProjectsSet(res, entity);
    }

    public List<Entity> getProjectsNullable(Entity permission, Entity entity) {
        // Null means the cached map holds no entry for this permission; callers such as
        // applyPermissions and tryDelegatePermissions give null and empty lists different
        // meanings.
        return getPermissionsMap(entity).get(permission);
    }

    /**
     * Builds the permission-to-projects map from the cached user roles. Each permission of each
     * role collects the role's projects, or every project when the role lists none. Importing
     * projects are left out unless withImporting is set, and removed projects are skipped.
     */
    protected Map<Entity, List<Entity>> getPermissionToProjectSafe(final boolean withImporting, final Entity entity) {
        final Map<Entity, Set<Entity>> permissionToProjects = new HashMap<Entity, Set<Entity>>();
        Sequence.fromIterable(((Iterable<Entity>) ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getUserRolesInMemory(entity))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity ur) {
                for (Entity perm : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions"))) {
                    Set<Entity> projects = (Set<Entity>) permissionToProjects.get(perm);
                    // Once a permission's set exists but is empty, later roles no longer add to
                    // it; a new or non-empty set keeps growing.
                    if ((projects == null) || (!(projects.isEmpty()))) {
                        if (projects == null) {
                            projects = new HashSet<Entity>();
                            permissionToProjects.put(perm, projects);
                        }
                        Iterable<Entity> projectsList;
                        // A role with no projects stands for all projects. With role A on {P1} and
                        // role B on none among P1 to P3, the permission maps to {P1, P2, P3}; the
                        // set removes duplicates.
                        if (Sequence.<Entity>fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects")))).isEmpty()) {
                            projectsList = QueryOperations.<Entity>queryGetAll("Project");
                        } else {
                            projectsList = new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects"));
                        }
                        if (!(withImporting)) {
                            projectsList = QueryOperations.<Entity>query(projectsList, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", true)));
                        }
                        for (Entity p : Sequence.fromIterable(projectsList)) {
                            if (!(EntityOperations.isRemoved(p))) {
                                projects.add(p);
                            }
                        }
                    }
                }
            }
        });

        Map<Entity, List<Entity>> result = new HashMap<Entity, List<Entity>>();
        for (Map.Entry<Entity, Set<Entity>> perm : permissionToProjects.entrySet()) {
            List value = new ArrayList<Entity>(perm.getValue());
            // Each list is sorted with PROJECT_COMPARATOR, the comparator that the project-level
            // hasPermission uses for its binary search.
            Collections.sort(value, PROJECT_COMPARATOR);
            result.put(perm.getKey(), value);
        }
        return result;
    }

    public Set<Entity> getPermissions(Entity entity) {
        // The permission set is the key set of the cached map; a permission is present even if its
        // project list is empty.
        return getPermissionsMap(entity).keySet();
    }

    public Map<Entity, List<Entity>> getPermissionsMap(Entity entity) {
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getPermissionToProject(entity);
    }

    public Iterable<Entity> getRoles(Entity entity) {
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getRoles(entity);
    }

    public Iterable<Entity> getUserRoles(Entity entity) {
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getUserRoles(entity);
    }

    public Iterable<Entity> getUserGroups(Entity entity) {
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getUserGroups(entity);
    }

    public boolean hasPermission(Entity permission, Entity entity) {
        // No user (nobody logged in, guest banned) holds no permission; temporary users pass every
        // permission check.
        if (entity == null) {
            return false;
        }
        if (((TransientEntity) entity).isTemporary()) {
            return true;
        }
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).hasPermission(entity, permission);
    }

    /**
     * Resolves the permission for a persistent class and operation through permissionAux, keeping
     * the null and temporary short-cuts of the entity overload.
     */
    public boolean hasPermission(String persistentClass, Entity operation, Entity entity) {
        if (entity == null) {
            return false;
        }
        if (((TransientEntity) entity).isTemporary()) {
            return true;
        }
        return hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(persistentClass, operation), entity);
    }

    /**
     * Null users are denied, temporary users are allowed, and all others are checked by whether
     * the project occurs in the permission's project list.
     */
    public boolean hasPermission(Entity permission, Entity project, Entity entity) {
        if (entity == null) {
            return false;
        }
        if (((TransientEntity) entity).isTemporary()) {
            return true;
        }
        // Collections.binarySearch needs the list sorted by PROJECT_COMPARATOR; a non-negative
        // result means a project comparing equal by name was found. A permission the user lacks
        // yields an empty list and so false.
        return Collections.binarySearch(getProjects(permission, entity), project, PROJECT_COMPARATOR) >= 0;
    }

    public boolean hasPermission(String persistentClass, Entity operation, Entity project, Entity entity) {
        if (entity == null) {
            return false;
        }
        if (((TransientEntity) entity).isTemporary()) {
            return true;
        }
        // Project-level variant of the class-and-operation lookup; the found permission goes to
        // the entity-and-project overload.
        return hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(persistentClass, operation), project, entity);
    }

    /**
     * Keeps the permissions the user holds, in input order, in a new list.
     */
    public Iterable<Entity> filterPermissions(Iterable<Entity> permissions, final Entity entity) {
        final List<Entity> res = ListSequence.fromList(new ArrayList<Entity>());
        Sequence.fromIterable(permissions).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (UserImpl.this.hasPermission(it, entity)) {
                    ListSequence.fromList(res).addElement(it);
                }
            }
        });
        return res;
    }

    public boolean hasAtLeastOnePermission(Iterable<Entity> permissions, Entity entity) {
        // True as soon as filterPermissions keeps at least one of the given permissions; an empty
        // input gives false.
        return !(QueryOperations.isEmpty(filterPermissions(permissions, entity)));
    }

    public boolean hasRole(String roleName, Entity entity) {
        // Matches a held role by its exact name.
        return !(QueryOperations.isEmpty(QueryOperations.<Entity>query(getRoles(entity), "Role", new PropertyEqual("name", roleName))));
    }

    public boolean hasRole(Entity role, Entity entity) {
        return QueryOperations.<Entity>contains(getRoles(entity), role);
    }

    public boolean hasRole(Iterable<Entity> roles, Entity entity) {
        // True when the user holds at least one of the given roles; an empty set of roles gives
        // false.
        return !(QueryOperations.isEmpty(QueryOperations.<Entity>intersect(getRoles(entity), roles)));
    }

    /**
     * Reads the permitted custom fields from the cache; read selects read access when true and
     * write access when false.
     */
    private Iterable<Entity> getPermittedProjectCustomFields(boolean sorted, boolean read, Entity entity) {
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getPermittedProjectCustomFields(entity, sorted, read);
    }

    public Iterable<Entity> getPermittedProjectCustomFields(boolean sorted, boolean read, Entity prototype, Entity entity) {
        // Same as the private overload, with a prototype passed on to the cache.
        return ((UserPermissionsCache) ServiceLocator.getBean("userPermissionsCache")).getPermittedProjectCustomFields(entity, sorted, read, prototype);
    }

    /**
     * These four wrappers fix the read flag (true for read, false for write) and dispatch through
     * the registered User instance.
     */
    public Iterable<Entity> getReadPermittedProjectCustomFields(boolean sorted, Entity entity) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, true, entity);
    }

    public Iterable<Entity> getReadPermittedProjectCustomFields(boolean sorted, Entity prototype, Entity entity) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, true, prototype, entity);
    }

    public Iterable<Entity> getWritePermittedProjectCustomFields(boolean sorted, Entity entity) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, false, entity);
    }

    public Iterable<Entity> getWritePermittedProjectCustomFields(boolean sorted, Entity prototype, Entity entity) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, false, prototype, entity);
    }

    /**
     * A group name that matches no group gives false, while the entity overload treats a null
     * group as true.
     */
    public boolean isInGroup(String groupName, Entity entity) {
        Entity group = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("name", groupName)));
        if (EntityOperations.equals(group, null)) {
            return false;
        }
        return isInGroup(group, entity);
    }

    /**
     * A null group or any group flagged allUsersGroup counts as containing every user; otherwise
     * membership is looked up in the cached groups.
     */
    public boolean isInGroup(Entity group, Entity entity) {
        if (EntityOperations.equals(group, null) || (Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
            return true;
        }
        return QueryOperations.<Entity>contains(((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getUserGroups(entity), group);
    }

    /**
     * Starts from the direct groups and adds each group's ancestors with union, which also removes
     * duplicates.
     */
    public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(Entity entity) {
        final Wrappers._T<Iterable<Entity>> res = new Wrappers._T<Iterable<Entity>>(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "groups")));
        Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "groups")))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                res.value = QueryOperations.<Entity>union(res.value, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getAncestors(it));
            }
        });
        return res.value;
    }

    public Iterable<Entity> getVisibleUserGroupsSorted(Entity entity) {
        // The check is on the current resident, not on this user. Readers of user groups get the
        // all-users group followed by every group; others get it followed by this user's groups
        // and ancestors. Both lists are sorted by name.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident())) {
            return QueryOperations.<Entity>concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.<Entity>query(UserGroupRootImpl.getAllGroups(), "UserGroup", new SortByProperty(null, "name", true)));
        }
        return QueryOperations.<Entity>concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.<Entity>query(getUserGroupsExcludingAllUsersGroup(entity), "UserGroup", new SortByProperty(null, "name", true)));
    }

    /**
     * Uses the READ_ISSUE project list as the permitted projects.
     */
    public Iterable<Entity> applyPermissions(Iterable<Entity> issues, Entity entity) {
        return applyPermissions(issues, getProjectsNullable(PermissionImpl.READ_ISSUE.get(), entity), entity);
    }

    /**
     * Visible issues are those in permitted projects that also pass the group rules, plus the
     * user's own reported issues allowed by CREATE_ISSUE, with drafts removed. No create
     * permission adds no reported issues. An empty create list adds reported issues from any
     * project.
     */
    public Iterable<Entity> applyPermissions(Iterable<Entity> issues, List<Entity> permittedProjects, Entity entity) {
        List<Entity> createProjectsList = getProjectsNullable(PermissionImpl.CREATE_ISSUE.get(), entity);
        Iterable<Entity> visibleReported;
        if (createProjectsList == null) {
            visibleReported = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        } else if (createProjectsList.isEmpty()) {
            visibleReported = QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("reporter", entity));
        } else {
            // exclude projects already covered by permittedProjects
            Set<Entity> createProjects = new jetbrains.exodus.core.dataStructures.hash.HashSet(createProjectsList);
            if (permittedProjects != null) {
                createProjects.removeAll(permittedProjects);
            }
            visibleReported = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).applyVisibleReported(issues, createProjects, entity);
        }
        return IssueImpl.removeDrafts(QueryOperations.<Entity>union(applyGroupPermissions(filterByPermittedProjects(issues, permittedProjects, entity), entity), visibleReported));
    }

    /**
     * Like applyPermissions but without the permittedGroup filter. A user without CREATE_ISSUE
     * gets a null list, so filterByPermittedProjects adds no reported issues.
     */
    public Iterable<Entity> applyBasePermissions(Iterable<Entity> issues, Entity entity) {
        Iterable<Entity> permittedProjects = getProjectsNullable(PermissionImpl.READ_ISSUE.get(), entity);
        return IssueImpl.removeDrafts(QueryOperations.<Entity>union(filterByPermittedProjects(issues, permittedProjects, entity), ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).applyVisibleReported(issues, getProjectsNullable(PermissionImpl.CREATE_ISSUE.get(), entity), entity)));
    }

    /**
     * Keeps issues the user reported, issues restricted to one of the user's groups other than the
     * allUsersGroup bean, and issues with no permittedGroup.
     */
    private Iterable<Entity> applyGroupPermissions(Iterable<Entity> issues, Entity entity) {
        Iterable<Entity> result = QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("reporter", entity));
        Entity allUsers = (Entity) ServiceLocator.getBean("allUsersGroup");
        for (Entity group : Sequence.fromIterable(((Iterable<Entity>) getUserGroups(entity)))) {
            if (!(EntityOperations.equals(group, allUsers))) {
                result = QueryOperations.<Entity>union(result, QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("permittedGroup", group)));
            }
        }
        result = QueryOperations.<Entity>union(result, QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("permittedGroup", null)));
        return result;
    }

    private Iterable<Entity> applyVisibleReported(Iterable<Entity> issues, Iterable<Entity> permittedProjects, Entity entity) {
        // Narrows to the permitted projects first, then to issues reported by this user.
        issues = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).filterByPermittedProjects(issues, permittedProjects, entity);
        return QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("reporter", entity));
    }

    /**
     * Null issues return null and a null project list returns nothing. An empty project list, or
     * one as long as the whole project count, leaves the issues unfiltered.
     */
    private Iterable<Entity> filterByPermittedProjects(Iterable<Entity> issues, Iterable<Entity> permittedProjects, Entity entity) {
        if (issues == null) {
            return null;
        }
        if (permittedProjects == null) {
            return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        }
        int totalProjectsCount = QueryOperations.getSize(QueryOperations.<Entity>queryGetAll("Project"));
        int permittedProjectsCount = QueryOperations.getSize(permittedProjects);
        if ((permittedProjectsCount != 0) && (totalProjectsCount != permittedProjectsCount)) {
            // Picks the smaller query: with 10 projects and 3 permitted, three project queries are
            // joined with union. With 8 permitted, the issues of the 2 other projects are excluded
            // one by one. Exactly half, such as 5 of 10, takes the union path.
            if (permittedProjectsCount <= (totalProjectsCount / 2)) {
                Iterable<Entity> accessibleIssues = null;
                for (Entity p : Sequence.fromIterable(permittedProjects)) {
                    Iterable<Entity> projectIssues = QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("project", p));
                    accessibleIssues = (accessibleIssues == null ? projectIssues : QueryOperations.<Entity>union(accessibleIssues, projectIssues));
                }
                issues = accessibleIssues;
            } else {
                for (Entity p : Sequence.fromIterable(QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("Project"), permittedProjects))) {
                    issues = QueryOperations.<Entity>query(issues, "Issue", new UnaryNot(new LinkEqual("project", p)));
                }

            }
        }
        return issues;
    }

    public boolean isGuest(Entity entity) {
        // Compares with the guest entity from userService.
        return EntityOperations.equals(entity, ((UserService) ServiceLocator.getBean("userService")).getGuest());
    }

    public boolean hasAccessAdminUI(Entity entity) {
        // All checks are on the current resident, not the entity argument: admin UI access needs
        // any of ADMIN_APP, READ_USER, READ_USERGROUP, READ_ROLE or READ_PROJECT.
        return ((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident())));
    }

    /**
     * Returns the first admin page the current resident may read, in the order Projects, Users,
     * Groups, Roles, Settings, and null if none. A resident with only READ_ROLE and ADMIN_APP gets
     * the Roles page.
     */
    public String getAdminUIUri(Entity entity) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident())) {
            return UrlUtil.getHtmlTemplateUri("Projects", "");
        }
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER.get(), CurrentUserResidence.getResident())) {
            return UrlUtil.getHtmlTemplateUri("Users", "groupName");
        }
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP.get(), CurrentUserResidence.getResident())) {
            return UrlUtil.getHtmlTemplateUri("Groups", "");
        }
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE.get(), CurrentUserResidence.getResident())) {
            return UrlUtil.getHtmlTemplateUri("Roles", "");
        }
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident())) {
            return UrlUtil.getHtmlTemplateUri("Settings", "");
        }
        return null;
    }

    public boolean isAccessible(Entity operation, Entity entity) {
        // Users may perform an operation on themselves, or on anyone given the class-level "User"
        // permission. Deleting the root user is never allowed, even by root.
        return ((EntityOperations.equals(CurrentUserResidence.getResident(), entity)) || (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("User", operation, CurrentUserResidence.getResident()))) && !((EntityOperations.equals(operation, OperationImpl.DELETE.get())) && (EntityOperations.equals(entity, ((UserService) ServiceLocator.getBean("userService")).getRoot())));
    }

    /**
     * The workflow listener ignores this thread while the draft is prepared. The caller's session
     * is suspended and the draft work runs in its own committed session. The draft is linked back
     * in the caller's session before state machines are initialised.
     */
    public Entity getDraft(Entity entity) {
        ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
        try {
            Entity newDraft = null;
            TransientStoreSession suspendedSession = DnqUtils.getCurrentTransientSession();
            if (suspendedSession != null) {
                TransientStoreUtil.suspend(suspendedSession);
            }
            try {
                TransientStoreSession transientSession = DnqUtils.beginTransientSession("getDraft_0", false);
                try {
                    // With no draft a new one is created. An existing draft with empty summary and
                    // description is moved to the project from getDraftInitialProject.
                    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "draft"), null)) {
                        newDraft = IssueImpl.createDraft(entity, null);
                    } else {
                        if (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "draft"), "Issue")).isEmptySummaryAndDescription(AssociationSemantics.<Entity>getToOne(entity, "draft"))) {
                            AggregationAssociationSemantics.setManyToOne(((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getDraftInitialProject(entity), "issues", "project", AssociationSemantics.<Entity>getToOne(entity, "draft"));
                        }
                    }
                } catch (Throwable e) {
                    TransientStoreUtil.abort(e, transientSession);
                    throw new RuntimeException("Actual throws is inside about.");
                } finally {
                    TransientStoreUtil.commit(transientSession);
                }
            } finally {
                // The suspended session is resumed in finally, so the caller gets its session back
                // even when the inner work throws.
                if (suspendedSession != null) {
                    DnqUtils.resumeTransientSession(suspendedSession);
                }
            }
            // The link to a new draft is made after the caller's session is resumed, so it is
            // recorded in that session.
            if (!(EntityOperations.equals(newDraft, null))) {
                UndirectedAssociationSemantics.setOneToOne(entity, "draft", "draftOwner", newDraft);
            }
            ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).initializeStateMachines(AssociationSemantics.<Entity>getToOne(entity, "draft"));
        } finally {
            ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
        }
        return AssociationSemantics.<Entity>getToOne(entity, "draft");
    }

    /**
     * Picks the profile's filter project, else the project of the last created issue. If that is
     * missing or the user cannot create issues there, the first project with CREATE_ISSUE is used.
     */
    public Entity getDraftInitialProject(Entity entity) {
        Entity userProfile = AssociationSemantics.<Entity>getToOne(entity, "profile");
        Entity filterProject = AssociationSemantics.<Entity>getToOne(userProfile, "filterProject");
        Entity p = (EntityOperations.equals(filterProject, null) ? AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(userProfile, "lastCreated"), "project") : filterProject);
        if (EntityOperations.equals(p, null) || !(hasPermission(PermissionImpl.CREATE_ISSUE.get(), p, entity))) {
            p = QueryOperations.<Entity>getFirst(getProjects(PermissionImpl.CREATE_ISSUE.get(), entity));
        }
        return p;
    }

    /**
     * Returns the user's first draft comment for the issue. When none exists and create is set,
     * one is made in a separate session that is committed on its own, with the caller's session
     * suspended meanwhile.
     */
    public Entity getCommentDraft(Entity issue, boolean create, Entity entity) {
        Entity c = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("DraftComment", AssociationSemantics.<Entity>getToMany(entity, "draftComments")), "DraftComment", new LinkEqual("issue", issue)));
        if (EntityOperations.equals(c, null) && create) {
            TransientStoreSession suspendedSession = DnqUtils.getCurrentTransientSession();
            if (suspendedSession != null) {
                TransientStoreUtil.suspend(suspendedSession);
            }
            try {
                TransientStoreSession transientSession = DnqUtils.beginTransientSession("getCommentDraft_0", false);
                try {
                    c = DraftCommentImpl.constructor(entity, issue);
                } catch (Throwable e) {
                    TransientStoreUtil.abort(e, transientSession);
                    throw new RuntimeException("Actual throws is inside about.");
                } finally {
                    TransientStoreUtil.commit(transientSession);
                }
            } finally {
                if (suspendedSession != null) {
                    DnqUtils.resumeTransientSession(suspendedSession);
                }
            }
        }
        return c;
    }

    public Entity getCommentDraft(Entity issue, Entity entity) {
        // Creating variant: a missing draft comment is created.
        return getCommentDraft(issue, true, entity);
    }

    public boolean hasCommentDraft(Entity issue, Entity entity) {
        // Checks for a draft comment on the issue without creating one.
        return !(QueryOperations.isEmpty(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("DraftComment", AssociationSemantics.<Entity>getToMany(entity, "draftComments")), "DraftComment", new LinkEqual("issue", issue))));
    }

    /**
     * Does nothing when no draft exists. Otherwise the draft is cleared with the workflow listener
     * ignoring the thread, and an intermediate commit is made, which needs a current session.
     */
    public void clearDraft(Entity entity) {

        if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "draft"), null))) {
            ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
            try {
                ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "draft"), "Issue")).clear(AssociationSemantics.<Entity>getToOne(entity, "draft"));
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            } finally {
                ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
            }
        }
    }

    /**
     * Turns the draft into a real issue: the clone is recorded as the profile's last created issue
     * and the draft is cleared. The clone's state-machine time events are planned, then the
     * session gets an intermediate commit. A draft must exist.
     */
    public Entity reportDraft(Entity entity) {
        ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
        // Updates are disabled for the whole sequence and re-enabled in finally, together with the
        // workflow listener, even when a step throws.
        IssueImpl.setUpdateEnabled(false);
        try {
            Entity copy = ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "draft"), "Issue")).clone(AssociationSemantics.<Entity>getToOne(entity, "draft"));
            DirectedAssociationSemantics.setToOne(getUserProfile(entity), "lastCreated", copy);
            ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "draft"), "Issue")).clear(AssociationSemantics.<Entity>getToOne(entity, "draft"));
            ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).planStatemachineTimeEvents(copy);
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            return copy;
        } finally {
            IssueImpl.setUpdateEnabled(true);
            ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
        }
    }

    public boolean hasAccessToCommands(Entity entity) {
        // Command access needs any one of UPDATE_ISSUE, PRIVATE_UPDATE_ISSUE or CREATE_COMMENT.
        return hasPermission(PermissionImpl.UPDATE_ISSUE.get(), entity) || hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), entity) || hasPermission(PermissionImpl.CREATE_COMMENT.get(), entity);
    }

    /**
     * The current resident must hold every permission of the group's roles on their projects;
     * tryChangeGroup throws before the membership changes if not.
     */
    public void addGroup(Entity group, Entity entity) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
        UndirectedAssociationSemantics.createManyToMany(entity, "groups", "users", group);
    }

    /**
     * Removing membership is guarded by the same delegation check as adding it.
     */
    public void removeGroup(Entity group, Entity entity) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
        UndirectedAssociationSemantics.removeManyToMany(entity, "groups", "users", group);
    }

    /**
     * For each role assignment of the group and each permission in it, checks the user's own
     * permission map against the role's projects; an empty project list stands for all projects.
     */
    private void tryChangeGroup(Entity group, Entity entity) {
        Map<Entity, List<Entity>> permissionsMap = getPermissionsMap(entity);

        for (Entity userRole : ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)) {
            Iterable<Entity> userRoleProjects = new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(userRole, "projects"));
            for (Entity permission : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(userRole, "role"), "permissions"))) {
                tryDelegatePermissions(permissionsMap, permission, group, userRoleProjects);
            }
        }
    }

    /**
     * Moves everything that belongs to u onto this user, then removes u. The current resident
     * cannot be merged away. Roles, groups, votes, uploads, activities, saved queries, tags,
     * reports and watch rules are moved, as are reporter, author, updater, leader and creator
     * references, backup notification lists and plugin data.
     */
    public void merge(final Entity u, final Entity entity) {
        if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
            throw EntityOperations.isRemoved(u) ? new ConstraintsValidationException(new UserConstraintValidationException(("Can't merge logged in user!"))) : new ConstraintsValidationException(new UserConstraintValidationException(("Can't merge logged in user!"), (TransientEntity) u));
        }
        Sequence.fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(u, "userRoles"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                AggregationAssociationSemantics.setManyToOne(entity, "userRoles", "user", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(u, "userRoles"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                AggregationAssociationSemantics.createOneToMany(entity, "userRoles", "user", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(u, "groups"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.createManyToMany(entity, "groups", "users", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.<Entity>getToMany(u, "votedIssues"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.createManyToMany(entity, "votedIssues", "voters", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.<Entity>getToMany(u, "uploadedFiles"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.createToMany(entity, "uploadedFiles", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("Activity", AssociationSemantics.<Entity>getToMany(u, "activities"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.setManyToOne(entity, "activities", "responsible", it);
            }
        });
        // Saved queries move into this user's search request, which is obtained before the loop.
        final Entity thisSearchRequest = SearchRequestImpl.getSearchRequest(entity);
        Sequence.fromIterable(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.<Entity>getToMany(SearchRequestImpl.getSearchRequest(u), "savedQueries"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                AggregationAssociationSemantics.setManyToOne(thisSearchRequest, "savedQueries", "searchRequest", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.<Entity>getToMany(u, "tags"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.setManyToOne(entity, "tags", "owner", it);
            }
        });
        Sequence.fromIterable(new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.<Entity>getToMany(u, "reports"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.setManyToOne(entity, "reports", "owner", it);
            }
        });
        // A watch rule for a watch folder this user already watches is merged into the existing
        // rule; any other rule just changes owner.
        for (Entity wr : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.<Entity>getToMany(u, "watchRules"))) {
            Entity myWr = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.<Entity>getToMany(entity, "watchRules")), "WatchRule", new LinkEqual("watchFolder", AssociationSemantics.<Entity>getToOne(wr, "watchFolder"))));
            if (!(EntityOperations.equals(myWr, null))) {
                ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(myWr, "WatchRule")).merge(wr, myWr);
            } else {
                UndirectedAssociationSemantics.setManyToOne(entity, "watchRules", "owner", wr);
            }
        }
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "BaseUserData", new LinkEqual("user", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                ((BaseUserDataImpl) DnqUtils.getPersistentClassInstance(it, "BaseUserData")).reassign(entity, it);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Project", new LinkEqual("leader", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "leader", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Project", new LinkEqual("createdBy", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "createdBy", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("reporter", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "reporter", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("updatedBy", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("historyUpdatedBy", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "historyUpdatedBy", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueComment", new LinkEqual("author", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueComment", new LinkEqual("updatedBy", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueAttachment", new LinkEqual("author", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", entity);
            }
        });
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "DatabaseBackupConfig", new LinkEqual("notifiedUsers", u))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.removeToMany(it, "notifiedUsers", u);
                DirectedAssociationSemantics.createToMany(it, "notifiedUsers", entity);
            }
        });
        // Plugin merge handlers run before u is removed, so they still see both users.
        ListSequence.fromList(((UserMergeHandlers) ServiceLocator.getBean("userMergeHandlers")).getHandlers()).visitAll(new IVisitor<UserMergeHandler>() {
            public void visit(UserMergeHandler it) {
                it.handle(u, entity);
            }
        });
        EntityOperations.remove(u);
    }

    /**
     * The public constructors go through the instance registered by run(); this one applies the
     * license check.
     */
    public static Entity constructor() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

    /**
     * Private entry to the unchecked path used by createFakeUser.
     */
    private static Entity constructor(boolean fake) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fake, __ENTITY_TYPE__);
    }

    /**
     * Checked construction with a login, which is also written to the security log.
     */
    public static Entity constructor(String login) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, __ENTITY_TYPE__);
    }

    /**
     * Unchecked construction with a login, including the eager "Star" tag.
     */
    private static Entity constructor(String login, boolean fake) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, fake, __ENTITY_TYPE__);
    }

    /**
     * Orders projects by name with String.compareTo, which is case-sensitive, so "Zeta" comes
     * before "alpha". Names are read with getOldValue, so a rename pending in this transaction
     * does not move a project. A null name sorts first.
     */
    public static final Comparator<Entity> PROJECT_COMPARATOR = new Comparator<Entity>() {
        public int compare(Entity p1, Entity p2) {
            String p1Name = (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) p1, "name", String.class, "<undefined>");
            String p2Name = (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) p2, "name", String.class, "<undefined>");
            if (p1Name != null && p2Name != null) {
                return p1Name.compareTo(p2Name);
            }
            if (p1Name == null) {
                if (p2Name == null) {
                    return 0;
                }
                return -1;
            }
            return 1;
        }
    };

    /**
     * Ensures a principal only grants what it holds. A missing permission throws. An empty project
     * list for the principal passes without further checks. An empty forProjects needs the
     * principal to cover every non-importing project. Otherwise each project in forProjects must
     * be in the principal's list.
     */
    public static void tryDelegatePermissions(Map<Entity, List<Entity>> permissionsMap, Entity permission, Entity principal, Iterable<Entity> forProjects) {

        List<Entity> userProjects = permissionsMap.get(permission);
        if (userProjects == null) {
            throw EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission)))) : new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission)), (TransientEntity) principal));
        }
        int userProjectsSize = userProjects.size();
        if (userProjectsSize <= 0) {
            return;
        }
        if (QueryOperations.isEmpty(forProjects)) {
            // Coverage is compared by count: holding the permission on 4 of 5 non-importing
            // projects fails with the " on all projects" message.
            if (userProjectsSize < QueryOperations.getSize(QueryOperations.<Entity>query(null, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", true))))) {
                throw EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on all projects"))) : new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on all projects"), (TransientEntity) principal));
            }
        } else {
            // Names the first project not covered in the message, for example "... on project
            // Alpha".
            Iterable<Entity> badProjects = QueryOperations.<Entity>exclude(forProjects, userProjects);
            if (!(QueryOperations.isEmpty(badProjects))) {
                throw EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on project " + (String) PrimitiveAssociationSemantics.get(QueryOperations.<Entity>getFirst(badProjects), "name", String.class, "<undefined>")))) : new ConstraintsValidationException(new UserConstraintValidationException((PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on project " + (String) PrimitiveAssociationSemantics.get(QueryOperations.<Entity>getFirst(badProjects), "name", String.class, "<undefined>")), (TransientEntity) principal));
            }
        }
    }

    /**
     * A null login gives null without querying; otherwise the first user with exactly this login.
     */
    public static Entity findUser(String login) {
        if (login == null) {
            return null;
        }
        return QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "User", new PropertyEqual("login", login)));
    }

    /**
     * Gathers users holding the permission (any role when permission is null) and, when a project
     * is given, only through role assignments that list that project or no project. A group
     * assignment adds the group's users, including those of child groups. Union removes
     * duplicates.
     */
    public static Iterable<Entity> getUsersWithPermission(Entity permission, Entity project) {
        Iterable<Entity> result = new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
        Iterable<Entity> roles;
        if (!(EntityOperations.equals(permission, null))) {
            roles = QueryOperations.<Entity>query(null, "Role", new LinkEqual("permissions", permission));
        } else {
            roles = QueryOperations.<Entity>queryGetAll("Role");
        }
        for (Entity role : Sequence.fromIterable(((Iterable<Entity>) roles))) {
            Iterable<Entity> userRoles = QueryOperations.<Entity>query(null, "UserRole", new LinkEqual("role", role));
            if (!(EntityOperations.equals(project, null))) {
                userRoles = QueryOperations.<Entity>intersect(userRoles, QueryOperations.<Entity>query(null, "UserRole", new Or(new LinkEqual("projects", project), new LinkEqual("projects", null))));
            }
            for (Entity userRole : Sequence.fromIterable(userRoles)) {
                Entity user = AssociationSemantics.<Entity>getToOne(userRole, "user");
                if (!(EntityOperations.equals(user, null))) {
                    result = QueryOperations.<Entity>union(result, QueryOperations.<Entity>singleton(user));
                } else {
                    result = QueryOperations.<Entity>union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.<Entity>getToOne(userRole, "userGroup")));
                }
            }
        }
        return result;
    }

    /**
     * Runs the check and throws SecurityException with the given message if it fails. When the
     * current resident is the guest, an HTML log-in link is appended to the message.
     */
    public static void checkAccess(_FunctionTypes._return_P0_E0<? extends Boolean> check, String securityMsg) {
        if (!(check.invoke())) {
            String message = securityMsg;
            if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
                message += ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.appendIndent();
                        builderContext.append("Try to ");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<a href=\"");
                        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "")));
                        builderContext.append("\">log in</a>");
                        builderContext.appendNewLine();
                    }
                }, false);
            }
            throw new SecurityException(message);
        }
    }

    /**
     * Self-registration is possible only after setup is complete and while registration is
     * enabled. With an unlimited user license it always is; otherwise unbanned users must be fewer
     * than all seats. When full seats are used up, it depends on whether the first auto-join group
     * is a reporters group.
     */
    public static boolean canBeCreated() {
        Entity amd = ((Entity) ServiceLocator.getBean("applicationMetaData"));
        if (((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null)) && !((Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null))) {
            synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
                int userCount = CharismaLicenseChecker.getUserCount();
                if (userCount == Integer.MAX_VALUE) {
                    return true;
                }
                int reporterCount = CharismaLicenseChecker.getReporterCount();
                if (getAllUsersSizeForLicenseCheck() >= userCount + reporterCount) {
                    return false;
                }
                // With no reporter seats the combined test above is enough. With 10 user seats, 5
                // reporter seats and 12 unbanned users but no free full seat, only a reporters
                // auto-join group allows registration.
                if (reporterCount == 0) {
                    return true;
                } else if (getAvailableUsersCount() <= 0) {
                    return IsReporterUtil.isReportersGroup(QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("addNewUser", true))));
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Integer.MAX_VALUE means unlimited and is returned unchanged. Otherwise the count runs in its
     * own session with the caller's session suspended, unlike
     * getAvailableUsersCountForCurrentTransaction. With 10 seats and 7 counted users the result is
     * 3.
     */
    public static int getAvailableUsersCount() {
        int userCount = CharismaLicenseChecker.getUserCount();
        if (userCount == Integer.MAX_VALUE) {
            return userCount;
        }

        TransientStoreSession suspendedSession = DnqUtils.getCurrentTransientSession();
        if (suspendedSession != null) {
            TransientStoreUtil.suspend(suspendedSession);
        }
        try {
            TransientStoreSession transientSession = DnqUtils.beginTransientSession("getAvailableUsersCount_0", false);
            try {
                return userCount - QueryOperations.getSize(IsReporterUtil.filterReportersWithoutBanned(QueryOperations.<Entity>queryGetAll("User"), false));
            } catch (Throwable e) {
                TransientStoreUtil.abort(e, transientSession);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(transientSession);
            }
        } finally {
            if (suspendedSession != null) {
                DnqUtils.resumeTransientSession(suspendedSession);
            }
        }

    }

    /**
     * Counts in the caller's current session through filterReportersSafe; the flush-time checks
     * reject when this value drops below zero.
     */
    private static int getAvailableUsersCountForCurrentTransaction() {
        int userCount = CharismaLicenseChecker.getUserCount();
        if (userCount == Integer.MAX_VALUE) {
            return userCount;
        }
        return userCount - QueryOperations.getSize(IsReporterUtil.filterReportersSafe(QueryOperations.<Entity>queryGetAll("User"), false));
    }

    /**
     * Allows a new user while unbanned users are fewer than user seats plus reporter seats: with
     * 10 + 5 seats, 14 unbanned users pass and 15 do not. An unlimited license always passes.
     */
    public static boolean canBeCreatedManually() {
        synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
            int userCount = CharismaLicenseChecker.getUserCount();

            if (userCount == Integer.MAX_VALUE) {
                return true;
            }
            int reporterCount = CharismaLicenseChecker.getReporterCount();

            return getAllUsersSizeForLicenseCheck() < userCount + reporterCount;
        }
    }

    /**
     * The non-banned branch negates "banned equals true", so users whose banned property is unset
     * are counted as not banned.
     */
    public static Iterable<Entity> filterBanned(Iterable<Entity> users, boolean banned) {
        return (banned ? QueryOperations.<Entity>query(users, "User", new PropertyEqual("banned", true)) : QueryOperations.<Entity>query(users, "User", new UnaryNot(new PropertyEqual("banned", true))));
    }

    /**
     * Counts all users not flagged banned; banned accounts never use a seat in these checks.
     */
    public static int getAllUsersSizeForLicenseCheck() {
        return QueryOperations.getSize(filterBanned(QueryOperations.<Entity>queryGetAll("User"), false));
    }

    /**
     * Reports 0 when the license has no reporter seats or unlimited users. Otherwise the unbanned
     * reporter count is capped at the reporter seats: 7 reporters with 5 seats give 5.
     */
    public static int getReportersSizeForLicenseCheck() {
        int licenseReportersCount = CharismaLicenseChecker.getReporterCount();
        int licenseUsersCount = CharismaLicenseChecker.getUserCount();
        if (licenseReportersCount == 0 || licenseUsersCount == Integer.MAX_VALUE) {
            return 0;
        }
        return Math.min(QueryOperations.getSize(IsReporterUtil.filterReportersWithoutBanned(QueryOperations.<Entity>queryGetAll("User"), true)), licenseReportersCount);
    }

    public static Iterable<Entity> getOnlineUsers() {
        // Delegates to the sessionManager bean.
        return ((SessionManager) ServiceLocator.getBean("sessionManager")).getOnlineUsers();
    }

    /**
     * Null and empty names are valid; only the plain space character is rejected, so "j doe" fails
     * while a tab passes.
     */
    public static boolean isValidLogin(String name) {
        if (StringUtils.isEmpty(name)) {
            return true;
        }
        return name.indexOf(' ') < 0;
    }

    /**
     * Builds a user through the unchecked constructor and marks it temporary. Such a user passes
     * every hasPermission check and sees all projects in getProjects.
     */
    public static Entity createFakeUser() {
        return new _FunctionTypes._return_P0_E0<Entity>() {
            public Entity invoke() {
                Entity entity = UserImpl.constructor(true);
                entity.markAsTemporary();
                return entity;
            }
        }.invoke();
    }

    /**
     * True when both are null or a.equals(b); the same rule as equalsNullSafeOther.
     */
    private static boolean equalsNullSafe(Object a, Object b) {
        return (a != null ? a.equals(b) : a == b);
    }

    private static boolean equalsNullSafeOther(Object a, Object b) {
        return (a != null ? a.equals(b) : a == b);
    }

    /**
     * Negation of the null-safe equality: true when exactly one side is null or equals is false.
     */
    private static boolean notEqualsNullSafe(Object a, Object b) {
        return (a != null ? !(a.equals(b)) : a != b);
    }

}
