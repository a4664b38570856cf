package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

/**
 * Reads words against the keyword trees of the bundle. ruleTreeValueGreed takes the longest run of
 * words that spells a key with values (walking a key may cross spaces, as in "sort by");
 * ruleTreeSuggest reads nothing and only offers completions for the word being typed.
 */
public class TreeSearchParser extends BaseParser {
  public static final ASTType<TreeValueGreedASTNode> TREE_VALUE_GREED = new ASTType<TreeValueGreedASTNode>("TREE_VALUE_GREED");
  public static final ASTType<ASTNode> TREE_SUGGEST = new ASTType<ASTNode>("TREE_SUGGEST");

  private final KeyWordBundle.Data data;
  private final Context context;

  public TreeSearchParser(KeyWordBundle.Data data, Context context) {
    this.data = data;
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public KeyWordBundle.Data getData() {
    return data;
  }

  @Override
  public ASTNode start(List<Word> words, int position, int caret) {
    return ruleTreeValueGreed(words, position, caret, KeyWordBundle.CATEGORY_TREES, null, SuggestProcessor.CATEGORY_PROCESSOR, null);
  }

  /**
   * The longest run of words from position whose text is a key with values that pass predicate.
   * treeValues are those values, in the order of the trees and then of the tree's sort.
   */
  public TreeValueGreedASTNode ruleTreeValueGreed(List<Word> words, int position, int caret, Iterable<String> treeKeys, IPredicate predicate, SuggestProcessor processor, String style) {
    fireNonTerminalEnter("TreeValueGreed");
    TreeValueGreedASTNode astNode = new TreeValueGreedASTNode(TREE_VALUE_GREED);
    Symbol symbol = createCustomSymbol(position);
    symbol.accepted = false;
    Match match = match(words, position, treeKeys, predicate);
    if (match.length > 0) {
      symbol.accepted = true;
      symbol.length = match.length;
      astNode.treeValues = match.values;
    }
    if (caret >= 0) {
      suggest(symbol, words, position, caret, treeKeys, predicate, processor, true);
    }
    astNode.setSymbol(words, symbol);
    fireNonTerminalExit("TreeValueGreed", astNode.accepted, words, position, astNode.length);
    if (style != null) {
      astNode.setStyle(style);
    }
    return astNode;
  }

  /**
   * Reads no words and is always accepted; with a caret inside the word at position it offers the
   * tree values that start with the typed text.
   */
  public ASTNode ruleTreeSuggest(List<Word> words, int position, int caret, Iterable<String> treeKeys, IPredicate predicate, SuggestProcessor processor) {
    fireNonTerminalEnter("TreeSuggest");
    ASTNode astNode = new ASTNode(TREE_SUGGEST);
    Symbol symbol = createCustomSymbol(position);
    if (caret >= 0) {
      suggest(symbol, words, position, caret, treeKeys, predicate, processor, false);
    }
    astNode.setSymbol(words, symbol);
    fireNonTerminalExit("TreeSuggest", astNode.accepted, words, position, astNode.length);
    return astNode;
  }

  /**
   * Result of walking the trees: the number of words of the longest key with values, and those
   * values.
   */
  public static class Match {
    public int length;
    public List values = new ArrayList();
  }

  public Match match(List<Word> words, int position, Iterable<String> treeKeys, IPredicate predicate) {
    Match match = new Match();
    List<String> keys = new ArrayList<String>();
    List<PrefixIterator> iterators = startIterators(treeKeys, keys);
    Map<String, PrefixIterable> garden = data.getPrefixGarden();
    for (int i = position; i < words.size() && !(iterators.isEmpty()); i++) {
      if (words.get(i).getType() == Word.Type.SPACE || ",".equals(words.get(i).getWord())) {
        // Only stored keys run across spaces and commas ("sort by", "last week"); values that a
        // tree computes from the text itself (numbers, dates, free text) end there.
        for (int t = iterators.size() - 1; t >= 0; t--) {
          PrefixIterable tree = garden.get(keys.get(t));
          if (tree == null || tree.getNodesCount() == 0) {
            iterators.remove(t);
            keys.remove(t);
          }
        }
        if (iterators.isEmpty()) {
          break;
        }
      }
      moveAll(iterators, keys, words.get(i).getWord());
      List values = getValues(iterators, keys, predicate);
      if (!(values.isEmpty())) {
        match.length = i + 1 - position;
        match.values = values;
      }
    }
    return match;
  }

  /**
   * Values under the exact text (lower-cased) in the given trees.
   */
  public List findValues(String text, Iterable<String> treeKeys, IPredicate predicate) {
    List<String> keys = new ArrayList<String>();
    List<PrefixIterator> iterators = startIterators(treeKeys, keys);
    moveAll(iterators, keys, text);
    return getValues(iterators, keys, predicate);
  }

  private List<PrefixIterator> startIterators(Iterable<String> treeKeys, List<String> keys) {
    List<PrefixIterator> iterators = new ArrayList<PrefixIterator>();
    if (treeKeys == null) {
      return iterators;
    }
    Map<String, PrefixIterable> garden = data.getPrefixGarden();
    for (String treeKey : new LinkedHashSet<String>(toList(treeKeys))) {
      PrefixIterable tree = garden.get(treeKey);
      if (tree != null) {
        iterators.add(tree.prefixIterator());
        keys.add(treeKey);
      }
    }
    return iterators;
  }

  private static List<String> toList(Iterable<String> items) {
    List<String> list = new ArrayList<String>();
    for (String item : items) {
      list.add(item);
    }
    return list;
  }

  private static void moveAll(List<PrefixIterator> iterators, List<String> keys, String text) {
    CharSequenceIterable step = new CharSequenceIterable(text);
    for (int t = iterators.size() - 1; t >= 0; t--) {
      if (!(iterators.get(t).move(new LowerCaseCharIterable(step)))) {
        iterators.remove(t);
        keys.remove(t);
      }
    }
  }

  private List getValues(List<PrefixIterator> iterators, List<String> keys, IPredicate predicate) {
    List result = new ArrayList();
    Set seen = new LinkedHashSet();
    for (int t = 0; t < iterators.size(); t++) {
      Iterable values = iterators.get(t).getValues(predicate);
      if (values == null) {
        continue;
      }
      for (Object value : data.sort(keys.get(t), values)) {
        if (value != null && seen.add(value)) {
          result.add(value);
        }
      }
    }
    return result;
  }

  /**
   * Offers the values whose keys start with the text typed from position up to the caret. The
   * caret must lie inside or just after the words read from position; a typed text with a space
   * is walked only when multiWord is set. With an empty typed text values are offered only when
   * offerAll is set.
   */
  private void suggest(Symbol symbol, List<Word> words, int position, int caret, Iterable<String> treeKeys, IPredicate predicate, SuggestProcessor processor, boolean offerAll) {
    int start = BaseParser.getOffset(words, position);
    if (caret < start) {
      return;
    }
    String rest = Word.toString(words, position);
    if (caret - start > rest.length()) {
      return;
    }
    String typed = rest.substring(0, caret - start);
    if (typed.length() == 0 && !(offerAll)) {
      return;
    }
    // Nothing typed: offer only where a new item may start, not right after a word.
    if (typed.length() == 0 && position > 0 && position <= words.size() && words.get(position - 1).getType() == Word.Type.WORD) {
      return;
    }
    if (!(offerAll) && typed.trim().length() < typed.length()) {
      return;
    }
    if (typed.length() > 0 && Character.isWhitespace(typed.charAt(0))) {
      return;
    }
    List<String> keys = new ArrayList<String>();
    List<PrefixIterator> iterators = startIterators(treeKeys, keys);
    moveAll(iterators, keys, typed);
    Set seen = new LinkedHashSet();
    for (int t = 0; t < iterators.size(); t++) {
      Iterable values = iterators.get(t).getDescendantValues(predicate);
      if (values == null) {
        continue;
      }
      for (Object value : data.sort(keys.get(t), values)) {
        if (value instanceof Suggestable && seen.add(value)) {
          SuggestItemImpl item = processor.getSuggestion((Suggestable) value, typed, start, caret);
          if (item != null) {
            symbol.addSuggestion(item);
          }
        }
      }
    }
  }

  public static class TreeValueGreedASTNode extends ASTNode {
    public List treeValues = new ArrayList();

    public TreeValueGreedASTNode(ASTType astType) {
      super(astType);
    }
  }
}
