package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.notificationTemplates.ViaHandler;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Works out who is to hear of a change to an issue, and why, and hands each of them to the
 * matching UserImpl.notify* method, which queues the message. Subclasses run on the
 * "notificationAnalyzerJobProcessor" thread, in a session of their own; this class itself only
 * carries an issue to a direct notice (IssueChangeImpl.touch) and finds no recipients.
 * v0 is the issue as it was before the change, v1 as it is after it; nonHistoricalIssue is the
 * live issue. suffix keeps the messages about one issue together (SendNotificationJob ids).
 */
public class NotificationAnalyzerJob extends CharismaJob {

  public static final Log notificationLog = LogFactory.getLog("notifications");
  private static final AtomicLong SEQUENCE = new AtomicLong();
  private static final int MAX_WAITS = 20;
  private static final long WAIT = 100L;
  /**
   * Markers of the thread's current kind of change (e.g. the CI integration); jobs made meanwhile
   * carry a copy.
   */
  private static final ThreadLocal<Set<Object>> USER_OBJECTS = new ThreadLocal<Set<Object>>();

  public Entity v0;
  public Entity v1;
  public Entity nonHistoricalIssue;
  public String suffix;
  private final Set<Object> userObjects;
  private final Map<Entity, Reason> reasons = new LinkedHashMap<Entity, Reason>();
  private int waits;

  public NotificationAnalyzerJob(String id, Entity issue) {
    // Each analysis is a job of its own: two changes of one issue are two jobs.
    super(id + "#" + SEQUENCE.incrementAndGet());
    this.suffix = id;
    this.nonHistoricalIssue = issue;
    this.v0 = issue;
    this.v1 = issue;
    Set<Object> current = USER_OBJECTS.get();
    this.userObjects = current == null ? new HashSet<Object>() : new HashSet<Object>(current);
  }

  protected NotificationAnalyzerJob(Entity issue) {
    this(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), issue);
  }

  public static void addUserObject(Object o) {
    Set<Object> current = USER_OBJECTS.get();
    if (current == null) {
      current = new HashSet<Object>();
      USER_OBJECTS.set(current);
    }
    current.add(o);
  }

  public static void removeUserObject(Object o) {
    Set<Object> current = USER_OBJECTS.get();
    if (current != null) {
      current.remove(o);
      if (current.isEmpty()) {
        USER_OBJECTS.remove();
      }
    }
  }

  protected void execute() throws Throwable {
    // Changes made while analysing (untag on resolve) run no rules and queue no analysis.
    RuleEngine ruleEngine = (RuleEngine) ServiceLocator.getBean("ruleEngine");
    if (!ruleEngine.isIgnoreThread()) {
      ruleEngine.addIgnoreThread();
    }
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("notificationAnalyzer");
    try {
      // The job is queued while the change is being flushed; until it is saved, it is looked at
      // again a little later.
      if (!isReady() && waits++ < MAX_WAITS && getProcessor() != null) {
        getProcessor().queueIn(this, WAIT);
        return;
      }
      if (!EntityOperations.isRemoved(nonHistoricalIssue)) {
        notificationLog.info("Analyzing " + getId() + (userObjects.isEmpty() ? "" : " (marked change)"));
        analyze();
      }
    } catch (Throwable t) {
      if (ownsSession) {
        TransientStoreUtil.abort(t, session);
      }
      throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  /**
   * Whether the change the job is about has been saved.
   */
  protected boolean isReady() {
    return !EntityOperations.isRemoved(nonHistoricalIssue);
  }

  /**
   * Finds the recipients; a plain job has none of its own.
   */
  protected void analyze() {
  }

  protected IssueImpl issueImpl() {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue");
  }

  protected static boolean isAny(Entity rule, RuleType[] types) {
    WatchRuleImpl impl = (WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule");
    for (RuleType type : types) {
      if (impl.is(type, rule)) {
        return true;
      }
    }
    return false;
  }

  protected void addReason(Entity user, Reason reason) {
    if (!EntityOperations.equals(user, null)) {
      reasons.put(user, Reason.union(reasons.get(user), reason));
    }
  }

  protected void removeReason(Entity user) {
    reasons.remove(user);
  }

  /**
   * Owners of rules of the given types on the tags of the issue, or of an issue of its duplicate
   * cluster (then the reason says through which issue).
   */
  protected void collectTagWatchers(final RuleType... types) {
    final Entity issue = nonHistoricalIssue;
    final _FunctionTypes._return_P1_E0<Boolean, Entity> matches = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity rule) {
        return isAny(rule, types);
      }
    };
    // The collector runs while the result is walked, so the walk is forced here.
    Sequence.fromIterable(issueImpl().getDuplicateMatchedTags(matches, new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity matchedIssue, Entity tag) {
        for (Entity rule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))) {
          if (matches.invoke(rule)) {
            ViaHandler via = EntityOperations.equals(matchedIssue, issue) ? new ViaHandler(null, true) : new ViaHandler(matchedIssue);
            addReason(AssociationSemantics.<Entity>getToOne(rule, "owner"), new Reason(rule, via));
          }
        }
      }
    }, issue)).toListSequence();
  }

  /**
   * Owners of rules of the given types on saved searches whose query, run as the owner, finds the
   * issue.
   */
  protected void collectSavedSearchWatchers(RuleType... types) {
    for (Entity rule : QueryOperations.queryGetAll("WatchRule")) {
      Entity folder = AssociationSemantics.getToOne(rule, "watchFolder");
      if (!DnqUtils._instanceOf(folder, "SavedQuery") || !isAny(rule, types)) {
        continue;
      }
      Entity owner = AssociationSemantics.getToOne(rule, "owner");
      if (EntityOperations.equals(owner, null) || !canRead(owner)) {
        continue;
      }
      PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
      principalManager.setTemporaryServerPrincipal(owner);
      try {
        if (((SavedQueryImpl) DnqUtils.getPersistentClassInstance(folder, "SavedQuery")).containsIssue(nonHistoricalIssue, owner, folder)) {
          addReason(owner, new Reason(rule, new ViaHandler(null, true)));
        }
      } catch (RuntimeException e) {
        notificationLog.warn("Saved search [" + AssociationSemantics.getToOne(rule, "watchFolder") + "] can't be checked: " + e.getMessage());
      } finally {
        principalManager.unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * The assignees of the issue version; none when its project has no user-typed assignee field.
   */
  protected static List<Entity> assignees(Entity issue) {
    List<Entity> result = new ArrayList<Entity>();
    if (!EntityOperations.equals(IssueAssigneeService.getAssigneeField(AssociationSemantics.<Entity>getToOne(issue, "project")), null)) {
      for (Entity assignee : IssueAssigneeService.getIssueAssignees(issue)) {
        if (!EntityOperations.equals(assignee, null)) {
          result.add(assignee);
        }
      }
    }
    return result;
  }

  protected boolean canRead(Entity user) {
    return issueImpl().isAccessible(OperationImpl.READ.get(), user, nonHistoricalIssue);
  }

  /**
   * Hands each collected recipient who may read the issue to notify, one at a time: a failure
   * with one recipient is logged and the others still get theirs.
   */
  protected void notifyRecipients(_FunctionTypes._void_P2_E0<? super Entity, ? super Reason> notify) {
    List<Map.Entry<Entity, Reason>> all = new ArrayList<Map.Entry<Entity, Reason>>(reasons.entrySet());
    reasons.clear();
    for (Map.Entry<Entity, Reason> entry : all) {
      try {
        if (canRead(entry.getKey())) {
          notify.invoke(entry.getKey(), entry.getValue());
        }
      } catch (RuntimeException e) {
        notificationLog.error("Can't notify about " + getId(), e);
      }
    }
  }
}
