/*
 * Scans every IssueLink and logs warnings about links whose source or target issue does not hold
 * that link in its issueLinks2 collection. Nothing is modified. apply checks both ends with
 * invalidLink, then asks getInvalidLinkInfo for the issues that do hold the link. Only when such
 * issues exist does it log one warning per invalid end through getInvalidLinkInitialInfo, then the
 * summary message, and count the link. The static helpers share one StringBuilder per message:
 * createLinkStringBuilder starts it and appendIssueInfo adds one issue's description.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCheckInvalidLinks extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringCheckInvalidLinks.class);
  @Override
  public boolean shouldApply(Entity applicationMetaData) {
    return false;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // A mutable int wrapper is needed because the anonymous visitor below cannot assign to a local
    // variable. It counts only links that were actually reported.
    final Wrappers._int invalidCount = new Wrappers._int(0);
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("IssueLink"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        final Entity source = AssociationSemantics.getToOne(it, "source");
        final Entity target = AssociationSemantics.getToOne(it, "target");
        boolean invalidSource = invalidLink(it, source, true);
        boolean invalidTarget = invalidLink(it, target, false);
        if (invalidSource || invalidTarget) {
          StringBuilder sb = getInvalidLinkInfo(it);
          // A null result means no issue lists this link in issueLinks2, so the link is neither
          // logged nor counted, even when both of its ends are invalid.
          if (sb != null) {
            if (invalidSource) {
              // Each invalid end gets its own warning, and these are logged before the summary
              // message held in sb.
              getInvalidLinkInitialInfo(it, source, true);
            }
            if (invalidTarget) {
              getInvalidLinkInitialInfo(it, target, false);
            }
            invalidCount.value++;
            if (log.isWarnEnabled()) {
              log.warn(sb.toString());
            }
          }
        }
      }
    });
    if (invalidCount.value > 0 && log.isWarnEnabled()) {
      log.warn("Total invalid issue links: " + invalidCount.value);
    }
  }

  /**
   * Returns true when the issue's issueLinks2 collection, viewed as IssueLinks, does not contain
   * link.
   */
  public static boolean invalidLink(final Entity link, Entity issue, boolean source) {
    return !(Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2")))).contains(link));
  }

  public static StringBuilder createLinkStringBuilder(Entity link) {
    StringBuilder sb;
    // The historical property picks the prefix, so a message starts as "Historical IssueLink " or
    // "IssueLink ", followed by the link's entity id.
    if ((Boolean) PrimitiveAssociationSemantics.get(link, "historical", Boolean.class, null)) {
      sb = new StringBuilder("Historical IssueLink ");
    } else {
      sb = new StringBuilder("IssueLink ");
    }
    return sb.append(link.getId());
  }

  public static void appendIssueInfo(Entity issue, StringBuilder sb) {
    // Writes the issue's id from IssueImpl, then its entity id in parentheses, then, only when a
    // draft owner exists, that owner's login in square brackets.
    sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    sb.append(" (");
    sb.append(issue.getId());
    Entity draftOwner = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDraftOwner(issue);
    if (EntityOperations.equals(draftOwner, null)) {
      sb.append(')');
    } else {
      sb.append(") with draft owner [").append((String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDraftOwner(issue), "login", String.class, "<no user>")).append(']');
    }
  }

  public static StringBuilder getInvalidLinkInfo(final Entity link) {
    // Matches issues holding link in their issueLinks2, whichever end of the link they are.
    Iterable<Entity> incoming = QueryOperations.query(null, "Issue", new LinkEqual("issueLinks2", link));
    if (QueryOperations.isEmpty(incoming)) {
      return null;
    }
    final StringBuilder sb = createLinkStringBuilder(link);
    sb.append(" has issues");
    Sequence.fromIterable(incoming).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        sb.append(' ');
        appendIssueInfo(it, sb);
      }
    });
    // A finished message reads like "IssueLink <id> has issues <issue> <issue> with incoming
    // issueLinks2 pointing on it".
    sb.append(" with incoming issueLinks2 pointing on it");
    return sb;
  }

  private static boolean getInvalidLinkInitialInfo(Entity link, Entity issue, boolean source) {
    StringBuilder sb = createLinkStringBuilder(link);
    sb.append(" has issue ");
    appendIssueInfo(issue, sb);
    sb.append(" as ");
    sb.append(source ? "source" : "target");
    sb.append(", but there is no issueLinks2 association from this issue to link");
    if (log.isWarnEnabled()) {
      log.warn(sb.toString());
    }
    // Always returns true; apply ignores the result and relies only on the logged warning.
    return true;
  }
}
