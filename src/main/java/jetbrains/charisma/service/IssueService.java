/*
 * Keeps a per-session list of recently opened issues and gathers the comments of issues, including
 * nested replies. The recent list lives in the session field "recentIssues" and is created on
 * first use; addRecentIssue keeps it newest-first and capped at RECENT_ISSUES_SIZE. Comment
 * collection walks each comment's "replies" depth-first and unions every level into one result.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.LinkedList;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import webr.framework.controller.BaseApplication;

public class IssueService {
  /**
   * Once the list holds this many issues, adding a new issue drops the oldest one.
   */
  private static final int RECENT_ISSUES_SIZE = 20;

  private static LinkedList<Entity> getRecentIssuesInternal() {
    // The list stored in the session is mutated in place by addRecentIssue, so it is written back
    // only when first created.
    LinkedList<Entity> re = (LinkedList) BaseApplication.getSessionField("recentIssues", true);
    if (re == null) {
      re = new LinkedList<Entity>();
      BaseApplication.setSessionField("recentIssues", re, true);
    }
    return re;
  }

  /* Returns list of added issues except last one */
  public static Iterable<Entity> getRecentIssues() {
    LinkedList<Entity> re = getRecentIssuesInternal();
    if (re.size() > 0) {
      // A copy is taken so that dropping the head, the issue most recently added, leaves the
      // session list intact; for example, [C, B, A] yields [B, A].
      re = new LinkedList<Entity>(re);
      re.removeFirst();
    }
    return re;
  }

  /* Consider this is last opened issue */
  public static void addRecentIssue(Entity issue) {
    LinkedList<Entity> re = getRecentIssuesInternal();
    // Reopening a listed issue only moves it to the front, so the size does not grow and nothing
    // is evicted.
    if (re.contains(issue)) {
      re.remove(issue);
      re.addFirst(issue);
    } else {
      if (re.size() == RECENT_ISSUES_SIZE) {
        re.removeLast();
      }
      re.addFirst(issue);
    }
  }

  public static Iterable<Entity> commentsToIssuesAssignedByUser(Entity user) {
    // Despite the name, this selects issues whose reporter is the user and returns all their
    // comments and replies.
    Iterable<Entity> myIssues = QueryOperations.query(null, "Issue", new LinkEqual("reporter", user));
    return getAllComments(myIssues);
  }

  public static Iterable<Entity> getAllComments(Iterable<Entity> issues) {
    // Starts from an empty iterable typed as IssueComment, so an empty issue list gives an empty
    // result rather than null.
    Iterable<Entity> result = new StaticTypedIterableDecorator("IssueComment", EntityIterableBase.EMPTY);
    for (Entity issue : Sequence.fromIterable(issues)) {
      result = getAllComments(result, new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(issue, "comments")));
    }
    return result;
  }

  /**
   * visited holds one level of comments; it is unioned into result, then each comment's replies
   * are processed recursively, which stops at comments with no replies.
   */
  public static Iterable<Entity> getAllComments(Iterable<Entity> result, Iterable<Entity> visited) {
    result = QueryOperations.union(result, visited);
    for (Entity comment : Sequence.fromIterable(visited)) {
      result = getAllComments(result, new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(comment, "replies")));
    }
    return result;
  }

  public static Iterable<Entity> getIssuesSortedByKey(Iterable<Entity> issues, boolean dir) {
    // The inner query sorts by numberInProject and the outer query sorts that result by the
    // project's shortName; dir sets the direction of both sorts.
    return QueryOperations.query(
      QueryOperations.query(issues, "Issue", new SortByProperty(null, "numberInProject", dir)),
      "Issue",
      new SortByLinkProperty(null, "Project", "shortName", "project", dir)
    );
  }
}
