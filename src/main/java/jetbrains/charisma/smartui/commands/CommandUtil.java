/*
 * Entry points for command lines. parse turns text into a command list while holding the keyword
 * bundle's read access. suggest gathers completions from the cell at the caret. extractIssues
 * finds the existing issues whose ids appear in free text.
 */
package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CommandUtil {
  /**
   * An id is a letter, then letters, digits or underscores, a dash and digits, with word
   * boundaries: "see DEMO-12." matches "DEMO-12", while "DEMO-12a" gives no match.
   */
  private static final Pattern ISSUE_ID = Pattern.compile("\\b([A-Za-z][A-Za-z0-9_]*-[0-9]+)\\b");

  private CommandUtil() {
  }

  /**
   * Parses a command line for the issues selected in ctx.
   */
  public static ICommandList parse(final String command, final Context ctx) {
    KeyWordBundle bundle = (KeyWordBundle) ServiceLocator.getBean("keyWordBundle");
    // Parsing happens inside bundle.read, so the keyword data is used only during that call.
    return bundle.read(new _FunctionTypes._return_P1_E0<ICommandList, KeyWordBundle.Data>() {
      public ICommandList invoke(KeyWordBundle.Data data) {
        return new CommandParser().parse(data, command, ctx);
      }
    });
  }

  /**
   * Completions at caret, given by the cell the caret is in; at most max of them.
   */
  public static Iterable<SuggestItem> suggest(ICommandList commandList, int caret, boolean force, int max) {
    ICell found = null;
    for (ICell cell : commandList.getCells()) {
      // There is no break: when several cells contain caret, the last one in order is used.
      if (cell.containsPos(caret)) {
        found = cell;
      }
    }
    List<SuggestItem> items = new ArrayList<SuggestItem>();
    if (found == null) {
      return items;
    }
    for (SuggestItem item : found.getSuggestions(caret, force)) {
      // A max of 0 or less means no limit.
      if (max > 0 && items.size() >= max) {
        break;
      }
      items.add(item);
    }
    return items;
  }

  /**
   * The existing issues whose ids ("ABC-12") appear in the text, in order, once each.
   */
  public static Iterable<Entity> extractIssues(String text) {
    // LinkedHashSet keeps first-seen order and drops repeats, so "A-1 B-2 A-1" gives A-1, B-2; ids
    // of issues that do not exist are skipped.
    Set<Entity> issues = new LinkedHashSet<Entity>();
    if (text == null) {
      return issues;
    }
    Matcher matcher = ISSUE_ID.matcher(text);
    while (matcher.find()) {
      Entity issue = IssueImpl.fromId(matcher.group(1));
      if (issue != null) {
        issues.add(issue);
      }
    }
    return issues;
  }
}
