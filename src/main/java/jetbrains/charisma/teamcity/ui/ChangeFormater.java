/*
 * Turns a VCS commit comment into marked-up text in which each command span is highlighted. An
 * applied command is wrapped in '''+ and +''', while a failed one is marked red with its error
 * text attached as a hint. When a comment has no commands at all, every non-empty line instead
 * gets a hint saying it holds no command for the issue. It also maps a byte reason code to a
 * sentence explaining why no user was found, which BadUser_HtmlTemplateComponent displays.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ChangeFormater {
  private ChangeFormater() {
  }

  /**
   * Gathers the comment blob, the change's command execution infos and the id of the issue reached
   * by two "issue" hops, then formats them with the overload below.
   */
  public static String formatCommentFor(Entity change) {
    return formatCommentFor(
        PrimitiveAssociationSemantics.getBlobAsString(change, "comment"),
        ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(change, "TeamcityChange")).getCommandExecutionInfos(change),
        ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue"), "Issue")).getId(AssociationSemantics.getToOne(AssociationSemantics.getToOne(change, "issue"), "issue")));
  }

  public static String formatCommentFor(String comment, Iterable<CommandExecutionInfo> executionInfos, String issueId) {
    // With no execution infos, the whole comment is hinted line by line instead of being scanned.
    if (Sequence.fromIterable(executionInfos).count() == 0) {
      return ChangeFormater.addTitle(comment, issueId);
    }

    StringBuilder sb = new StringBuilder();
    int index = 0;
    // Offsets are walked in iteration order: text from the previous end up to the next start is
    // copied unchanged, then the span itself is formatted. For example, "fix  state Fixed" with
    // one successful info spanning 3 to 16 becomes "fix  '''+state Fixed+'''".
    for (CommandExecutionInfo info : Sequence.fromIterable(executionInfos)) {
      sb.append(StringUtils.substring(comment, index, info.getStart()));
      formatCommandPart(sb, comment, info);
      index = info.getEnd();
    }
    sb.append(comment.substring(index));
    return sb.toString();
  }

  private static void formatCommandPart(StringBuilder sb, String comment, CommandExecutionInfo info) {
    // Whitespace around the command is kept outside the markup. An error span that is entirely
    // blank gets a space, then "_" as its marked text, and then the blank text is copied after the
    // mark.
    String text = StringUtils.substring(comment, info.getStart(), info.getEnd());
    String trimmedText = StringUtils.trim(text);
    int trimmedTextStart = text.indexOf(trimmedText);
    sb.append(StringUtils.substring(text, 0, trimmedTextStart));
    if (info.getIsError()) {
      if (trimmedText.length() == 0) {
        sb.append(" ");
      }
      appendTextWithHint(sb, true, trimmedText.length() > 0 ? trimmedText : "_", info.getErrorText());
    } else
      sb.append("'''").
          append("+").
          append(trimmedText).
          append("+").
          append("'''");
    sb.append(StringUtils.substring(text, trimmedTextStart + trimmedText.length()));
  }

  /**
   * Builds "~~", the text, "|", the hint and "~~". For an error, the text is wrapped in
   * "+{color:red}" and "{color}+", so "x" with hint "bad" becomes "~~+{color:red}x{color}+|bad~~".
   */
  private static StringBuilder appendTextWithHint(StringBuilder sb, boolean isError, String text, String onHover) {
    sb.append("~~");
    if (isError)
      sb.append("+{color:red}");
    sb.append(text);
    if (isError)
      sb.append("{color}+");
    sb.append("|");
    sb.append(onHover);
    sb.append("~~");
    return sb;
  }

  public static String addHint(boolean isError, String text, String onHover) {
    return appendTextWithHint(new StringBuilder(), isError, text, onHover).toString();
  }

  private static String addTitle(String comment, String issueId) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    // Splitting with limit -1 keeps trailing empty lines. So "a\n\nb" keeps both newlines, and
    // only "a" and "b" are hinted, with empty lines staying bare.
    for (String s : comment.split("\n", -1)) {
      if (!first)
        sb.append("\n");
      first = false;
      if (s.length() > 0)
        appendTextWithHint(sb, false, s, "The comment does not contain any command for issue " + issueId);
    }
    return sb.toString();
  }

  /**
   * Keys 0 through 6 are paired in order with the seven messages.
   */
  private static final Map<Byte, String> NO_USER_REASON_DESCRIPTIONS =
      MapSequence.fromMapAndKeysArray(new HashMap<Byte, String>(),
          Byte.valueOf((byte) 0),
          Byte.valueOf((byte) 1),
          Byte.valueOf((byte) 2),
          Byte.valueOf((byte) 3),
          Byte.valueOf((byte) 4),
          Byte.valueOf((byte) 5),
          Byte.valueOf((byte) 6)).withValues("Legacy issue change",
          "No user information provided by TeamCity",
          "User could not be found in TeamCity",
          "No email specified for the user (committer) in TeamCity",
          "Could not find YouTrack user by e-mail registered in TeamCity for committer",
          "More than one YouTrack user found with email registered in TeamCity for committer",
          "Error occured while retrieving user information from TeamCity. Contact your system administrator");

  public static String getNoUserReasonDescription(byte reason) {
    return MapSequence.fromMap(ChangeFormater.NO_USER_REASON_DESCRIPTIONS).get(reason);
  }
}
