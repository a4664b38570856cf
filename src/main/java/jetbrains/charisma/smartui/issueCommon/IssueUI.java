/*
 * Pairs an issue's history changes with its comments for display, in two directions.
 * getHistoryWithRelatedComments gives each change the comments near it.
 * getCommentsWithRelatedChanges gives each comment the first matching change. Both walk the merged
 * history against a baseline from oldestVersion, so each step compares two neighboring versions.
 * They also match on the same user and on a time difference no greater than
 * NotificationJobProcessor's wait time. The renderers given by the caller turn each pair of
 * versions into display items.
 */
package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.HistoryItemWithTimestamp;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Puts an issue's changes and comments together for the issue page: a change and a comment by
 * the same user within the notification delay belong together.
 */
public class IssueUI {
  /**
   * Only static helpers, so the class is never instantiated.
   */
  private IssueUI() {
  }

  /**
   * The changes of the issue, oldest first, each merged over the notification delay: the rendered
   * difference, its time, who made it and the comments the same user wrote with it.
   */
  public static Iterable<CompositeHistoryItem> getHistoryWithRelatedComments(Entity issue, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> renderer) {
    List<CompositeHistoryItem> result = new ArrayList<CompositeHistoryItem>();
    List<Entity> comments = new ArrayList<Entity>();
    // The comments are copied into a list because relatedComments scans all of them again for
    // every change.
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsPlainList(issue)) {
      comments.add(comment);
    }
    // The baseline is the last entry of the issue's history list. When there is no history it is
    // null, and the first merged item then becomes the baseline.
    Entity previous = oldestVersion(issue);
    for (HistoryItemWithTimestamp item : IssueImpl.getMergedHistory2(issue)) {
      Entity version = item.historyItem();
      // A step with no baseline, or whose version equals the previous one, yields no item. It only
      // moves the baseline forward.
      if (previous == null || version.equals(previous)) {
        previous = version;
        continue;
      }
      Entity updater = updatedBy(version);
      // A history item with no time counts as time 0.
      long time = (item.time() == null ? 0L : item.time());
      // The renderer gets the older version, the newer version and the issue, in that order.
      result.add(new CompositeHistoryItem(renderer.invoke(previous, version, issue), time, updater, relatedComments(comments, updater, time)));
      previous = version;
    }
    return result;
  }

  /**
   * The accessible comments of the issue, oldest first, each with the change its author made with
   * it (null when there is none).
   */
  public static Iterable<CompositeCommentItem> getCommentsWithRelatedChanges(Entity issue, _FunctionTypes._return_P3_E0<? extends IssueHistoryItem, ? super Entity, ? super Entity, ? super Entity> renderer) {
    // changes and times are parallel lists: index i holds the version pair and the time of the
    // same step.
    List<Entity[]> changes = new ArrayList<Entity[]>();
    List<Long> times = new ArrayList<Long>();
    Entity previous = oldestVersion(issue);
    for (HistoryItemWithTimestamp item : IssueImpl.getMergedHistory2(issue)) {
      Entity version = item.historyItem();
      if (previous != null && !(version.equals(previous))) {
        changes.add(new Entity[]{previous, version});
        times.add((item.time() == null ? 0L : item.time()));
      }
      previous = version;
    }
    List<CompositeCommentItem> result = new ArrayList<CompositeCommentItem>();
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsPlainList(issue)) {
      Entity author = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getAuthor(comment);
      Long created = (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
      IssueHistoryItem change = null;
      // A comment with no created time never matches a change, so its change stays null.
      for (int i = 0; i < changes.size() && created != null; i++) {
        Entity version = changes.get(i)[1];
        // The first change in history order wins. For example, with a wait time of 60000 ms, a
        // change at 1000 and a comment at 50000 by the same user differ by 49000 and match.
        if (EntityOperations.equals(updatedBy(version), author) && Math.abs(times.get(i) - created) <= NotificationJobProcessor.getTimeToWaitBeforeSend()) {
          change = renderer.invoke(changes.get(i)[0], version, issue);
          break;
        }
      }
      result.add(new CompositeCommentItem(comment, created, change, author));
    }
    return result;
  }

  /**
   * reverse then getFirst returns the last element of getHistory's list.
   */
  private static Entity oldestVersion(Entity issue) {
    List<Entity> history = EntityOperations.getHistory(issue);
    return (history.isEmpty() ? null : QueryOperations.getFirst(QueryOperations.reverse(history)));
  }

  /**
   * The version is cast to IssueImpl to read who made that history version.
   */
  private static Entity updatedBy(Entity version) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(version, "Issue")).getHistoryUpdatedBy(version);
  }

  /**
   * Matches in both directions of time, with the wait time as the limit. Comments are not removed
   * after a match, so one comment can belong to several changes.
   */
  private static Iterable<Entity> relatedComments(List<Entity> comments, Entity updater, long time) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity comment : comments) {
      Long created = (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
      if (created != null && Math.abs(created - time) <= NotificationJobProcessor.getTimeToWaitBeforeSend() && EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getAuthor(comment), updater)) {
        result.add(comment);
      }
    }
    return result;
  }
}
