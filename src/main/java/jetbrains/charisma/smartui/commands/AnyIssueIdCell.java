/*
 * Wraps the tokens of a parsed issue id as a command cell, exposes the issue the parser resolved
 * them to, and offers issue-id completions. The instance getSuggestions passes the cell's own
 * token span, caret offsets and typed prefix to the static overloads, with a cap of 15. The public
 * static overload upper-cases the prefix and fetches candidate issues for the context project. The
 * package-level overload walks those candidates, skips one excluded issue and any the current user
 * cannot read, and builds a suggestion for each until the collector is full.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

/**
 * An issue id in a command, as in "X-12" of "depends on X-12".
 */
public class AnyIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  /**
   * The parsed value; it may be null, and its filter value need not be an entity.
   */
  private final IFilterField value;

  public AnyIssueIdCell(List<Word> tokens, int startToken, int endToken, Context ctx, IFilterField value, KeyWordBundle.Data data) {
    // No command type or extra argument is passed to the base cell; the issue is taken from value
    // instead.
    super(tokens, startToken, endToken, ctx, null, null, data);
    this.value = value;
  }

  public Entity getIssue() {
    Object issue = (value == null ? null : value.getFilterValue());
    // A null value, or a value that is not an entity, gives null, so callers must handle a missing
    // issue.
    return (issue instanceof Entity ? (Entity) issue : null);
  }

  public String getDebugDescription() {
    return "issue " + getText();
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    // The prefix is getText(startToken, pos), taken from the cell's first token at the caret; at
    // most 15 items come back.
    return getSuggestions(tokens, startToken, endToken, ctx, getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(startToken, pos));
  }

  /**
   * Issues readable by the current user whose ids start with prefix, those of the context project
   * first, at most max of them.
   */
  public static Iterable<SuggestItem> getSuggestions(List<Word> tokens, int startToken, int endToken, Context ctx, int startOffset, int endOffset, int match, int max, String prefix) {
    // The prefix is upper-cased before the lookup, so "demo-1" is looked up as "DEMO-1"; a null
    // ctx passes a null project.
    return getSuggestions(startOffset, endOffset, max, prefix, IssueImpl.getIssuesByPrefixUnsecuredUnsorted(prefix.toUpperCase(), (ctx == null ? null : ctx.getProject())), null);
  }

  /**
   * When except is not null, that issue is left out of the results; the public overload passes
   * null, so nothing is excluded there.
   */
  static Iterable<SuggestItem> getSuggestions(int startOffset, int endOffset, int max, String prefix, Iterable<Entity> issues, Entity except) {
    AbstractTokensCell.SuggestCollector collector = new AbstractTokensCell.SuggestCollector(max);
    HasIssuePermissionPredicate canRead = new HasIssuePermissionPredicate();
    for (Entity issue : Sequence.fromIterable(issues)) {
      // Fullness is checked before each issue is read, so iteration over the source stops once max
      // items are collected.
      if (collector.isFull()) {
        break;
      }
      // && binds tighter than ||, so an issue is skipped when it equals except, or when the user
      // cannot read it.
      if (except != null && EntityOperations.equals(issue, except) || !(canRead.matchesIssue(issue))) {
        continue;
      }
      String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      jetbrains.mps.parser.runtime.base.SuggestItemImpl item = new jetbrains.mps.parser.runtime.base.SuggestItemImpl();
      item.setOption(id);
      item.setDescription((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
      item.setSuffix(" ");
      item.setCompletionStart(startOffset);
      item.setCompletionEnd(endOffset);
      item.setMatchingStart(0);
      // The highlight covers the typed prefix, clipped to the id's length so it never runs past
      // the id's end.
      item.setMatchingEnd(Math.min(prefix.length(), id.length()));
      // The item is complete only when the typed text is the whole id, ignoring case: "demo-1"
      // against "DEMO-1" is complete, "demo-" is not.
      item.setComplete(id.equalsIgnoreCase(prefix));
      collector.add(item);
    }
    return collector.getSuggestItems();
  }
}
