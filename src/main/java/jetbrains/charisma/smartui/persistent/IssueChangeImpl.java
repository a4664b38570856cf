/*
 * Records, for each user and issue, when the user last viewed the issue and which issue version
 * was current then, and answers lookups from those records. The static touch runs a transactional
 * job on the shared async processor that either creates a record through constructor and
 * _constructor or refreshes an existing one through the instance touch. The lookups query records
 * by their "user" link and then by "issue", and getNewCommentsCount counts accessible comments
 * created after the stored time. Every static method and getNewCommentsCount first checks
 * restricted mode and then returns 0, null, false or an empty iterable, or does nothing.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.TransactionalImpersonatingJob;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.watchFolder.NotificationAnalyzerJob;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueChangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueChange";

  /**
   * Typed as an "Issue" iterable, so getViewedIssues in restricted mode returns an empty sequence
   * of the same kind its normal path yields, not null.
   */
  private static final Iterable<Entity> EMPTY = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);

  public IssueChangeImpl() {
    super();
  }
  /**
   * Registers this object under "IssueChange"; constructor looks it up by that type, so run must
   * happen before any record is created.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  /**
   * The "issue" link must be set before touch, because touch reads the linked issue's version.
   */
  protected Entity _constructor(Entity user, Entity issue, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    touch(entity);
    return entity;
  }
  /**
   * Called on creation and on every later view, so "last" always holds the most recent view time
   * in epoch milliseconds and "version" holds the issue version seen then.
   */
  private void touch(final Entity entity) {

    PrimitiveAssociationSemantics.set(entity, "last", System.currentTimeMillis());
    PrimitiveAssociationSemantics.set(entity, "version", EntityOperations.getVersion(AssociationSemantics.<Entity>getToOne(entity, "issue")), Integer.class);
  }
  /**
   * Walks the current issue followed by its history and returns the first state whose version is
   * at most the stored "version". For example, with stored version 5 and a current version of 7,
   * the current issue is skipped and the first history entry at version 5 or lower is returned.
   */
  private Entity getLastSeenIssue(final Entity entity) {

    Iterable<Entity> historyVersions = Sequence.fromClosure(new ISequenceClosure<Entity>() {
      public Iterable<Entity> iterable() {
        return new Iterable<Entity>() {
          public Iterator<Entity> iterator() {
            return new YieldingIterator<Entity>() {
              // The state goes from 0 to 2, yields the issue and moves to 1, which falls to
              // default and ends the iteration, so the sequence holds exactly one element.
              private int __CP__ = 0;
              protected boolean moveToNext() {
                while (true) {
                  switch (__CP__) {
                    case -1:
                      assert false : "Internal error";
                      return false;
                    case 0:
                      this.__CP__ = 2;
                      continue;
                    case 2:
                      this.__CP__ = 1;
                      this.yield(AssociationSemantics.<Entity>getToOne(entity, "issue"));
                      return true;
                    default:
                      return false;
                  }
                }
              }
            };
          }
        };
      }
    });

    // The current issue comes first, so it wins whenever its version has not moved past the stored
    // one.
    historyVersions = QueryOperations.<Entity>concat(historyVersions, EntityOperations.getHistory(AssociationSemantics.<Entity>getToOne(entity, "issue")));
    return QueryOperations.<Entity>getFirst(Sequence.fromIterable(historyVersions).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.getVersion(it) <= (Integer) PrimitiveAssociationSemantics.get(entity, "version", Integer.class, null);
      }
    }));
  }
  /**
   * Counts comments the user can access (fetched through the issue's class with the flag true)
   * that were created after the user's last view.
   */
  public int getNewCommentsCount(final Entity entity) {

    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return 0;
    }
    return this.countNewComments(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "issue"), "Issue")).getAccessibleComments(true, AssociationSemantics.<Entity>getToOne(entity, "issue")), entity);
  }
  private int countNewComments(final Iterable<Entity> comments, Entity entity) {

    // With no "last" stored, every comment counts; otherwise the range starts at
    // nextGreater(last), so it is strictly later: with last = 1000, a comment created at 1000 is
    // excluded and one at 1001 is counted.
    return QueryOperations.getSize((DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(entity, "last", null)) ?
      comments :
      QueryOperations.<Entity>query(comments, "IssueComment", new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) PrimitiveAssociationSemantics.get(entity, "last", null), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))
    ));
  }
  /**
   * Relies on run having registered the instance under "IssueChange".
   */
  private static Entity constructor(Entity user, Entity issue) {
    final Entity entity = ((IssueChangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, issue, __ENTITY_TYPE__);

    return entity;
  }
  /**
   * On the first view the record is created, and the reporter may be notified; later views only
   * restamp the existing record.
   */
  public static void touch(final Entity user, final Entity issue) {
    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return;
    }
    TransactionalImpersonatingJob.execute(EntityStoreSharedAsyncProcessor.getInstance(), Priority.below_normal, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issueChange = IssueChangeImpl.getIssueChange(user, issue);
        if (EntityOperations.equals(issueChange, null)) {
          constructor(user, issue);
          Entity assignee = IssueAssigneeService.getAssignee(issue);
          // Notifies only when the viewer is non-null, is the current assignee, and the issue was
          // last updated by someone other than the assignee; for example, when the reporter
          // assigns an issue to A and A opens it for the first time, the reporter is notified, but
          // A's second view finds a record and skips this branch.
          if (!(EntityOperations.equals(user, null)) && !(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"), assignee)) && EntityOperations.equals(assignee, user)) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(issue, "reporter"), "User")).notifyIssueNoticed(new NotificationAnalyzerJob(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), issue), new Reason("you are the reporter of issue"), user, false, user, AssociationSemantics.<Entity>getToOne(issue, "reporter"));
          }
        } else {
          ((IssueChangeImpl) DnqUtils.getPersistentClassInstance(issueChange, "IssueChange")).touch(issueChange);
        }
      }
    });
  }
  /**
   * Builds a map from issue to this user's record, keeping only records whose issue is in issues;
   * the filtering runs over all of the user's records, and if one issue had several records the
   * last one visited wins. Restricted mode returns null rather than an empty map.
   */
  private static Map<Entity, Entity> getIssueChanges(Entity user, final Iterable<Entity> issues) {

    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return null;
    }
    Iterable<Entity> changes = Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueChange", new LinkEqual("user", user))).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(issues, AssociationSemantics.<Entity>getToOne(it, "issue"));
      }
    });
    final Map<Entity, Entity> issueChanges = MapSequence.fromMap(new HashMap<Entity, Entity>());
    Sequence.fromIterable(changes).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        MapSequence.fromMap(issueChanges).put(AssociationSemantics.<Entity>getToOne(it, "issue"), it);
      }
    });
    return issueChanges;
  }
  public static Entity getIssueChange(Entity user, Entity issue) {

    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return null;
    }
    // Narrows first by user, then by issue; if several records match, getFirst returns only one of
    // them.
    Iterable<Entity> issueChanges = QueryOperations.<Entity>query(QueryOperations.<Entity>query(null, "IssueChange", new LinkEqual("user", user)), "IssueChange", new LinkEqual("issue", issue));
    return QueryOperations.<Entity>getFirst(issueChanges);
  }
  public static Iterable<Entity> getViewedIssues(Entity user) {

    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return EMPTY;
    }
    // Returns each issue reached through the "issue" link of this user's records once, even when
    // several records point to it.
    return QueryOperations.selectDistinct(QueryOperations.<Entity>query(null, "IssueChange", new LinkEqual("user", user)), "issue");
  }
  public static boolean isViewed(Entity user, Entity issue) {

    if (((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return false;
    }
    Entity change = getIssueChange(user, issue);
    // Having any record for the pair counts as viewed; its time and version are not checked.
    return !(EntityOperations.equals(change, null));
  }
}
