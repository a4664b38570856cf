/*
 * Suggests issue ids for a cell that must name an issue linked to the first selected issue by a
 * given link type and direction. The instance method passes the cell's own tokens and offsets to
 * the static method, with a limit of 15. The static method narrows the candidates to linked issues
 * whose ids match the typed prefix, then hands them to AnyIssueIdCell to build the items.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The issue id after "remove <link name>": it is offered from the issues linked that way with the
 * selected issue.
 */
public class LinkedIssueIdCell extends AnyIssueIdCell {
  private final Entity linkType;
  private final boolean outward;

  public LinkedIssueIdCell(List<Word> tokens, int startToken, int endToken, Context ctx, IFilterField value, Entity linkType, boolean outward, KeyWordBundle.Data data) {
    super(tokens, startToken, endToken, ctx, value, data);
    this.linkType = linkType;
    this.outward = outward;
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    return getSuggestions(tokens, startToken, endToken, ctx, getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(startToken, pos), linkType, outward);
  }

  public static Iterable<SuggestItem> getSuggestions(List<Word> tokens, int startToken, int endToken, Context ctx, int startOffset, int endOffset, int match, int max, String prefix, Entity linkType, boolean outward) {
    // With no context, or with no selected issue, the unrestricted issue-id suggestions of
    // AnyIssueIdCell are returned instead.
    Entity issue = (ctx == null ? null : QueryOperations.getFirst(ctx.getSelectedIssues()));
    if (issue == null) {
      return AnyIssueIdCell.getSuggestions(tokens, startToken, endToken, ctx, startOffset, endOffset, match, max, prefix);
    }
    // With outward the selected issue is the link's source and the other end is its target. For
    // example, outward=false finds links whose target is the selected issue and offers their
    // sources.
    Iterable<Entity> links = QueryOperations.query(null, "IssueLink", new And(new LinkEqual("linkType", linkType), new LinkEqual((outward ? "source" : "target"), issue)));
    Iterable<Entity> linked = QueryOperations.selectDistinct(links, (outward ? "target" : "source"));
    // The prefix is upper-cased before it is matched against issue ids in the context's project.
    Iterable<Entity> matching = QueryOperations.intersect(linked, IssueImpl.getIssuesByPrefixUnsecuredUnsorted(prefix.toUpperCase(), ctx.getProject()));
    return AnyIssueIdCell.getSuggestions(startOffset, endOffset, max, prefix, matching, issue);
  }
}
