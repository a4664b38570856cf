/*
 * Builds the text that names which entities still link to an entity, for use in constraint error
 * messages. Each per-kind method supplies a function that maps a linked entity to its issue.
 * createAdjustableReportAboutIssues turns those issues into a braced list of project short name
 * and number, followed by the word issue or issues.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ConstraintsErrorMessageUtil {
  private ConstraintsErrorMessageUtil() {
  }

  public static String createReportAboutLeaderOf(Entity project) {
    return "leader of project " + ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getDisplayName(project);
  }

  public static String createReportAboutCreatorOf(Entity project) {
    return "creator of project " + ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getDisplayName(project);
  }

  public static String createReportAboutUserRole(Entity role) {
    // A role is described by its user when it has one, and by its user group otherwise. A user
    // whose login reads as null prints <no user>, and a group whose name reads as null prints All
    // Users.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(role, "user"), null))) {
      return "role assigned to user \"" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(role, "user"), "login", String.class, "<no user>") + "\"";
    } else {
      return "role assigned to user group \"" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(role, "userGroup"), "name", String.class, "All Users") + "\"";
    }
  }

  public static String createReportAboutIssues(String linkDescription, Iterable<Entity> issues, boolean hasMore) {
    // The linked entities are issues themselves, so the mapping only casts them.
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue =
      new _FunctionTypes._return_P1_E0<Entity, Entity>() {
        public Entity invoke(Entity entity) {
          return DnqUtils.cast(entity, "Issue");
        }
      };
    return createAdjustableReportAboutIssues(linkDescription, getIssue, issues, hasMore);
  }

  public static String createReportAboutComments(String linkDescription, Iterable<Entity> comments, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue =
      new _FunctionTypes._return_P1_E0<Entity, Entity>() {
        public Entity invoke(Entity entity) {
          // Each comment is reported by the issue it is attached to.
          Entity comment = DnqUtils.cast(entity, "IssueComment");
          return AssociationSemantics.getToOne(comment, "issue");
        }
      };
    return createAdjustableReportAboutIssues(linkDescription, getIssue, comments, hasMore);
  }

  public static String createReportAboutAttachments(Iterable<Entity> attachments, boolean hasMore) {
    // The description is fixed here, unlike the other methods, which take it from the caller.
    String linkDescrition = "author of attachments in";
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue =
      new _FunctionTypes._return_P1_E0<Entity, Entity>() {
        public Entity invoke(Entity entity) {
          // Each attachment is reported by the issue it belongs to.
          Entity attachment = DnqUtils.cast(entity, "IssueAttachment");
          return AssociationSemantics.getToOne(attachment, "issue");
        }
      };
    return createAdjustableReportAboutIssues(linkDescrition, getIssue, attachments, hasMore);
  }

  // getIssue maps each linked entity to the issue it belongs to.
  private static String createAdjustableReportAboutIssues(String linkDescrition,
                                                          _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue,
                                                          Iterable<Entity> entities, boolean hasMore) {
    StringBuilder sb = new StringBuilder();
    sb.append(linkDescrition).append(" {");
    Iterator<Entity> it = entities.iterator();
    int count = 0;
    while (it.hasNext()) {
      // Each entry reads shortName-number, so project ABC with number 12 gives ABC-12. Entries are
      // joined with a comma and a space.
      Entity issue = getIssue.invoke(it.next());
      sb.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null)
                + "-" + (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null));
      count++;
      if (it.hasNext()) {
        sb.append(", ");
      }
    }

    // hasMore takes precedence over the count. Example: two issues without more give "author of
    // attachments in {ABC-1, ABC-2} issues". One issue gives "{ABC-1} issue", and an empty input
    // also gives the singular "{} issue".
    if (hasMore) {
      sb.append(" and more...} issues");
    } else if (count > 1) {
      sb.append("} issues");
    } else {
      sb.append("} issue");
    }
    return sb.toString();
  }
}
