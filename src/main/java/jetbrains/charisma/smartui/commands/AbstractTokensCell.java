package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

/**
 * A cell over the tokens startToken..endToken of the command. At a position it offers what may be
 * written there: command words, field names and the values of the field (of all fields when none
 * is named yet), keeping those that can be applied to the selected issues.
 */
public abstract class AbstractTokensCell extends AbstractCell {
  protected List<Word> tokens;
  protected int startToken;
  protected int endToken;
  protected Context ctx;
  protected CommandType commandType;
  protected BaseField field;
  protected KeyWordBundle.Data data;
  private IPredicate categoryPredicate;
  private IPredicate keywordPredicate;

  protected AbstractTokensCell(List<Word> tokens, int startToken, int endToken, Context ctx, CommandType type, BaseField category, KeyWordBundle.Data data) {
    this.tokens = tokens;
    this.startToken = startToken;
    this.endToken = endToken;
    this.ctx = ctx;
    this.commandType = type;
    this.field = category;
    this.data = data;
  }

  public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
    this.ctx = ctx;
    this.commandType = type;
    this.field = category;
  }

  /**
   * Builds the filters for the completions of values of the given field.
   */
  protected void initSuggestParams(BaseField category) {
    PredefinedCommandType type = (commandType == null ? null : commandType.getPredefinedCommandType());
    categoryPredicate = new CommandParser.SuggestCategoryPredicate(ctx, type);
    keywordPredicate = new CommandParser.SuggestKeywordPredicate(ctx, type, category, (command == null ? null : command.getCommandList()));
  }

  public int getStart() {
    if (startToken < 0 || startToken >= tokens.size()) {
      return (tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).getEndOffset());
    }
    return tokens.get(startToken).getStartOffset();
  }

  public int getEnd() {
    if (endToken < 0 || endToken >= tokens.size()) {
      return (tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).getEndOffset());
    }
    return tokens.get(endToken).getEndOffset();
  }

  public boolean containsPos(int pos) {
    return getStart() <= pos && pos <= getEnd();
  }

  @Override
  public String getText() {
    return (startToken < 0 ? "" : Word.toString(tokens, startToken, endToken));
  }

  /**
   * Text of the tokens from the token startToken up to the position pos.
   */
  protected String getText(int startToken, int pos) {
    if (startToken < 0 || startToken >= tokens.size()) {
      return "";
    }
    int start = tokens.get(startToken).getStartOffset();
    String text = Word.toString(tokens, startToken);
    return text.substring(0, Math.max(0, Math.min(text.length(), pos - start)));
  }

  protected int getStartOffset(int pos) {
    return getStart();
  }

  protected int getEndOffset(int pos) {
    return Math.max(pos, getEnd());
  }

  /**
   * Number of chars typed in the cell before pos.
   */
  protected int getMatch(int pos) {
    return Math.max(0, pos - getStart());
  }

  public String getDebugDescription() {
    return getText();
  }

  public Iterable<SuggestItem> getSuggestions(int pos, boolean force) {
    return getSuggestions(pos, 15).getSuggestItems();
  }

  AbstractTokensCell.SuggestCollector getSuggestions(int pos, int max) {
    AbstractTokensCell.SuggestCollector collector = new AbstractTokensCell.SuggestCollector(max);
    // A cell that does not begin at its first token (one at the end of the text) offers nothing
    // here; such cells add their own completions.
    if (startToken >= 0 && startToken < tokens.size() && tokens.get(startToken).getStartOffset() == getStart() && containsPos(pos)) {
      initSuggestParams(field);
      getSuggestions(collector, getStartOffset(pos), getEndOffset(pos), startToken, endToken, getMatch(pos), pos);
    }
    return collector;
  }

  /**
   * Adds the completions of the text typed from firstToken up to pos (nothing typed when
   * firstToken is negative), replacing completionStart..completionEnd.
   */
  protected void getSuggestions(AbstractTokensCell.SuggestCollector collector, int completionStart, int completionEnd, int firstToken, int lastToken, int match, int pos) {
    String typed = (firstToken < 0 ? "" : getText(firstToken, pos)).toLowerCase();
    if (categoryPredicate == null) {
      initSuggestParams(field);
    }
    Map<String, PrefixIterable> garden = data.getPrefixGarden();
    if (commandType == null && field == null) {
      for (Object value : descendants(garden.get(KeyWordBundle.COMMAND), typed, null)) {
        if (value instanceof CommandType) {
          collector.add(((CommandType) value).getSuggestion(typed, completionStart, completionEnd));
        }
      }
    }
    if (field == null) {
      for (Object value : descendants(garden.get(KeyWordBundle.CATEGORY), typed, categoryPredicate)) {
        if (value instanceof Suggestable) {
          SuggestItemImpl item = ((Suggestable) value).getSuggestion(ctx, typed, completionStart, completionEnd);
          item.setSuffix(" ");
          collector.add(item);
        }
      }
    }
    Iterable<String> treeKeys = (field != null ? field.getCommandTreeKeys() : data.getFilterTrees());
    for (String treeKey : treeKeys) {
      for (Object value : data.sort(treeKey, descendants(garden.get(treeKey), typed, keywordPredicate))) {
        if (value instanceof Suggestable) {
          SuggestItemImpl item = ((Suggestable) value).getSuggestion(ctx, typed, completionStart, completionEnd);
          item.setSuffix(" ");
          collector.add(item);
        }
      }
    }
  }

  private static List<Object> descendants(PrefixIterable tree, String typed, IPredicate predicate) {
    List<Object> result = new ArrayList<Object>();
    if (tree == null) {
      return result;
    }
    PrefixIterator iterator = tree.prefixIterator();
    if (typed.length() > 0 && !(iterator.move(new CharSequenceIterable(typed)))) {
      return result;
    }
    Iterable values = iterator.getDescendantValues(predicate);
    if (values != null) {
      for (Object value : values) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Gathers completions up to a limit, dropping repeats.
   */
  public static class SuggestCollector {
    private final int max;
    private final List<SuggestItem> items = new ArrayList<SuggestItem>();
    private final Set<String> options = new LinkedHashSet<String>();

    public SuggestCollector(int max) {
      this.max = max;
    }

    public boolean add(SuggestItem item) {
      if (item == null || isFull() || !(options.add(item.getOption() + "\u0000" + item.getDescription()))) {
        return false;
      }
      items.add(item);
      return true;
    }

    public boolean isFull() {
      return max > 0 && items.size() >= max;
    }

    public Iterable<SuggestItem> getSuggestItems() {
      return items;
    }
  }
}
