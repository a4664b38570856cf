/*
 * Joins text from entities into one space-separated string: file names, or comment text blobs. For
 * example, files named a.txt and b.png give "a.txt b.png". An empty iterable gives "".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class TextUtils {

  private TextUtils() {
  }

  public static String aggregateFiles(final Iterable<Entity> files) {
    final StringBuilder builder = new StringBuilder();

    for (Entity file : Sequence.fromIterable((files))) {
      // A space is added only once something has been written. A null name is appended by
      // StringBuilder as "null".
      if (builder.length() > 0) {
        builder.append(' ');
      }

      builder.append(PrimitiveAssociationSemantics.<String>get(file, "name", String.class, null));
    }

    return builder.toString();
  }

  public static String aggregateComments(final Iterable<Entity> comments) {
    final StringBuilder builder = new StringBuilder();

    for (Entity comment : Sequence.fromIterable(comments)) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      // Each comment's text is read as a blob rather than as a string property.
      builder.append(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    }

    return builder.toString();
  }
}
