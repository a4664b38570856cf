/*
 * Builds the opening of audit messages that list entities added or removed, leaving the caller to
 * append what they were added to or removed from. Each entity is rendered by the supplied function
 * and followed by a space. Both methods return null when there is nothing to report, so callers
 * must check the result before appending or logging.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AuditUtil {
  public AuditUtil() {
  }

  /**
   * Removals are listed first, and their closing word depends on whether additions follow. For
   * example, preamble "p: ", one removed "A" and one added "B" give "p: A removed, B added to ",
   * while removals alone end in "removed from ".
   */
  public static StringBuilder sbAddedAndRemoved(String preamble, Iterable<Entity> added, Iterable<Entity> removed, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> descriptionPredicate) {
    int added_size = QueryOperations.getSize(added);
    int removed_size = QueryOperations.getSize(removed);
    if (added_size + removed_size > 0) {
      StringBuilder sb = new StringBuilder(512);
      sb.append(preamble);
      if (removed_size > 0) {
        for (Entity entity : Sequence.fromIterable(removed)) {
          sb.append(descriptionPredicate.invoke(entity));
          sb.append(' ');
        }
        if (added_size > 0) {
          sb.append("removed, ");
        } else {
          sb.append("removed from ");
        }
      }
      if (added_size > 0) {
        for (Entity entity : Sequence.fromIterable(added)) {
          sb.append(descriptionPredicate.invoke(entity));
          sb.append(' ');
        }
        sb.append("added to ");
      }
      return sb;
    }
    return null;
  }

  /**
   * Lists every created entity after the preamble and ends with "added to new ", for the caller to
   * complete with the new container.
   */
  public static StringBuilder sbNew(String preamble, Iterable<Entity> created, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> descriptionPredicate) {
    if (!(QueryOperations.isEmpty(created))) {
      StringBuilder sb = new StringBuilder(512);
      sb.append(preamble);
      for (Entity entity : Sequence.fromIterable(created)) {
        sb.append(descriptionPredicate.invoke(entity));
        sb.append(' ');
      }
      sb.append("added to new ");
      return sb;
    }
    return null;
  }
}
