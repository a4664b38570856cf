package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Shared pieces of the issue REST resources: running a search query, listing attachment files
 * and wording security errors.
 */
public class RestUtil {
  /**
   * Page size when the caller gives no max.
   */
  private static final int DEFAULT_MAX = 10;

  private RestUtil() {
  }

  /**
   * Issues the current user can see that match the search query, optionally in one project.
   */
  public static int getFilteredCount(Entity project, String filter) {
    return QueryOperations.getSize(search(project, filter));
  }

  /**
   * Like getFilteredCount, but a page of the sorted issues: those updated after updatedAfter
   * (milliseconds) if given, skipping the first after ones and taking max (10 by default).
   */
  public static Iterable<Entity> getFilteredIssues(Entity project, String filter, Integer after, Integer max, final Long updatedAfter) {
    Iterable<Entity> issues = search(project, filter);
    if (updatedAfter != null) {
      issues = Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          Long updated = (Long) PrimitiveAssociationSemantics.get(it, "updated", null);
          return updated != null && updated > updatedAfter;
        }
      }).toListSequence();
    }
    if (after != null && after > 0) {
      issues = QueryOperations.skip(issues, after);
    }
    return QueryOperations.take(issues, (max != null && max > 0 ? max : DEFAULT_MAX));
  }

  public static List<FileUrl> getAttachmentFiles(Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<FileUrl>(), Sequence.<Entity>fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(Entity it) {
        return new FileUrl(it);
      }
    }));
  }

  public static String createSecurityErrorMessage(Entity permission) {
    return "You have no permission [" + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + "]";
  }

  /**
   * An operation's constant name in lower case, e.g. "read" for READ.
   */
  public static String getOperationName(Entity operation) {
    return StringUtils.lowerCase((String) PrimitiveAssociationSemantics.get(operation, "__ENUM_CONST_NAME__", String.class, null));
  }

  private static Iterable<Entity> search(Entity project, String filter) {
    return new RequestBuilder((filter == null ? "" : filter), project).secure().sort().issues();
  }
}
