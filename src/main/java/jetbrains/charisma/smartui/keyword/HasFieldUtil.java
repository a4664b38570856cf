package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class HasFieldUtil {
  /**
   * Branches are tested in order and the first equal PredefinedField wins; me is the user whose
   * tags and star tag are consulted.
   */
  public static Iterable<Entity> filterHasField(PredefinedField field, Entity me) {
    if (isFilterTag(field, PredefinedField.TAG)) {
      // Collects issues carrying any tag owned by me, without duplicates, so an issue with two of
      // the user's tags appears once.
      return QueryOperations.selectManyDistinct(IssueTagImpl.getTags(me), "issues");
    } else if (isFilterStar(field, PredefinedField.STAR)) {
      // When the user has no star tag, an empty Issue-typed iterable is returned instead of null,
      // so callers can still iterate.
      final Entity star = IssueTagImpl.getTag(me, "Star", false);
      return !EntityOperations.equals(star, null) ? (Iterable<Entity>) new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(star, "issues")) : (Iterable<Entity>) new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    } else if (isFilterComments(field, PredefinedField.COMMENTS)) {
      return QueryOperations.query(null, "Issue", new LinkNotNull("comments"));
    } else if (isFilterLinks(field, PredefinedField.LINKS)) {
      return QueryOperations.query(null, "Issue", new LinkNotNull("issueLinks2"));
    } else if (isFilterVotes(field, PredefinedField.VOTES)) {
      // The range starts at the next integer greater than 0 and runs to positive infinity, meaning
      // votes >= 1, which matches the > 0 test in matchesHasField.
      return QueryOperations.query(null, "Issue", new PropertyRange("votes", PrimitiveAssociationSemantics.nextGreater(Integer.valueOf(0), Integer.class), PrimitiveAssociationSemantics.positiveInfinity(Integer.class)));
    } else if (isFilterAttachments(field, PredefinedField.ATTACHMENTS)) {
      return IssueImpl.getIssuesWithAttachments();
    } else if (isFilterDescription(field, PredefinedField.DESCRIPTION)) {
      // Keeps issues whose description is not null; matchesHasField applies the same rule through
      // the blob read.
      return QueryOperations.query(null, "Issue", new UnaryNot(new PropertyEqual("description", null)));
    }
    // Null signals a field without has-semantics, so callers must check for it rather than treat
    // it as an empty result.
    return null;
  }

  public static Boolean matchesHasField(PredefinedField field, Entity issue, Entity me) {
    if (isMatchTag(field, PredefinedField.TAG)) {
      // True when the issue's tags and the user's tags share at least one entity.
      return !QueryOperations.isEmpty(QueryOperations.intersect(IssueTagImpl.getTags(me), new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags"))));
    } else if (isMatchStar(field, PredefinedField.STAR)) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
    } else if (isMatchComments(field, PredefinedField.COMMENTS)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(issue, "comments"))).isNotEmpty();
    } else if (isMatchLinks(field, PredefinedField.LINKS)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).isNotEmpty();
    } else if (isMatchVotes(field, PredefinedField.VOTES)) {
      // The votes value is unboxed, so a null votes property would throw here.
      return ((Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)).intValue() > 0;
    } else if (isMatchAttachments(field, PredefinedField.ATTACHMENTS)) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).hasAttachments(issue);
    } else if (isMatchDescription(field, PredefinedField.DESCRIPTION)) {
      return PrimitiveAssociationSemantics.getBlobAsString(issue, "description") != null;
    }
    // Null again marks an unsupported field, distinguishing it from a false match.
    return null;
  }

  /**
   * Two nulls count as equal; otherwise the result is value.equals(expected). The remaining
   * helpers repeat this exact logic.
   */
  private static boolean isFilterTag(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterStar(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterComments(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterLinks(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterVotes(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterAttachments(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isFilterDescription(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchTag(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchStar(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchComments(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchLinks(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchVotes(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchAttachments(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }

  private static boolean isMatchDescription(Object value, Object expected) {
    return (value != null ? value.equals(expected) : value == expected);
  }
}
