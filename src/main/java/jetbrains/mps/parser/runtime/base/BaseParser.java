package jetbrains.mps.parser.runtime.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * Base of the recursive-descent parsers. A rule works on a list of words from a start index and
 * returns a node whose length is the number of words it matched. The create*Symbol methods give
 * the grammar elements a rule combines: terminals, sequences, alternatives, repetitions, optional
 * parts, end of input and custom checks. When a caret offset (>= 0) is given, terminals at the
 * caret also offer themselves as completions, which collectSuggestions gathers afterwards.
 */
public abstract class BaseParser {
  private List<BaseParser.ParseListener> listeners;

  public BaseParser() {
  }

  /**
   * Parses from word index position. caret is the caret offset in the text, or negative when only
   * parsing.
   */
  public abstract ASTNode start(List<Word> words, int position, int caret);

  public void addParseListener(BaseParser.ParseListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<BaseParser.ParseListener>(1);
    }
    listeners.add(listener);
  }

  protected void fireNonTerminalEnter(String name) {
    if (listeners != null) {
      for (BaseParser.ParseListener listener : listeners) {
        listener.nonTerminalEnter(name);
      }
    }
  }

  protected void fireNonTerminalExit(String name, boolean accepted, List<Word> words, int position, int length) {
    if (listeners != null) {
      for (BaseParser.ParseListener listener : listeners) {
        listener.nonTerminalExit(name, accepted, words, position, length);
      }
    }
  }

  /**
   * A sequence; the rule accepts it once its last part is accepted.
   */
  protected Symbol createConcatenationSymbol(int position) {
    return new Symbol(position, false);
  }

  /**
   * A choice; the rule accepts it with the first alternative that is accepted.
   */
  protected Symbol createAlternationSymbol(int position) {
    return new Symbol(position, false);
  }

  /**
   * Zero or more repetitions, so it is accepted from the start.
   */
  protected Symbol createTransitiveSymbol(int position) {
    return new Symbol(position, true);
  }

  /**
   * A check written in the rule itself; it matches no words and is accepted unless the rule says
   * otherwise.
   */
  protected Symbol createCustomSymbol(int position) {
    return new Symbol(position, true);
  }

  /**
   * Always accepted: it covers the words of symbol when symbol is accepted, and none otherwise.
   */
  protected Symbol createOptionalSymbol(int position, Symbol symbol) {
    Symbol optional = new Symbol(position, true);
    optional.append(symbol);
    optional.length = (symbol.accepted ? symbol.length : 0);
    return optional;
  }

  /**
   * Accepted only at the end of the words; it matches none of them.
   */
  protected Symbol createEofSymbol(List<Word> words, int position) {
    return new Symbol(position, position >= words.size());
  }

  /**
   * Matches any one word except the given ones (compared ignoring case; " " stands for any
   * whitespace word). Null entries are ignored.
   */
  protected Symbol createExceptSymbol(List<Word> words, int position, String... excepted) {
    Symbol symbol = new Symbol(position, false);
    if (position < words.size()) {
      Word word = words.get(position);
      boolean refused = false;
      if (excepted != null) {
        for (String e : excepted) {
          if (e != null && matchesWord(word, e)) {
            refused = true;
            break;
          }
        }
      }
      if (!(refused)) {
        symbol.accepted = true;
        symbol.length = 1;
      }
    }
    return symbol;
  }

  /**
   * Matches the terminal text at position, ignoring case. A terminal may span several words, e.g.
   * ".." is two punctuation words; " " matches one whitespace word. With a caret (>= 0), when the
   * text typed from position up to the caret is a proper beginning of the terminal, the terminal is
   * offered as a completion with description. An empty beginning is offered only when suggest is
   * set.
   */
  protected Symbol createTerminalSymbol(List<Word> words, int position, String terminal, int caret, String description, boolean suggest) {
    Symbol symbol = new Symbol(position, false);
    int matched = matchTerminal(words, position, terminal);
    if (matched > 0) {
      symbol.accepted = true;
      symbol.length = matched;
    }
    if (caret >= 0) {
      suggestTerminal(symbol, words, position, terminal, caret, description, suggest);
    }
    return symbol;
  }

  private static boolean matchesWord(Word word, String text) {
    if (text.trim().length() == 0) {
      return word.getType() == Word.Type.SPACE;
    }
    return word.getWord().equalsIgnoreCase(text);
  }

  /**
   * Number of words that spell the terminal exactly, or 0.
   */
  private static int matchTerminal(List<Word> words, int position, String terminal) {
    if (position >= words.size() || terminal.length() == 0) {
      return 0;
    }
    if (terminal.trim().length() == 0) {
      return (words.get(position).getType() == Word.Type.SPACE ? 1 : 0);
    }
    StringBuilder text = new StringBuilder();
    int i = position;
    while (i < words.size() && text.length() < terminal.length()) {
      text.append(words.get(i).getWord());
      i++;
    }
    return (text.toString().equalsIgnoreCase(terminal) ? i - position : 0);
  }

  private static void suggestTerminal(Symbol symbol, List<Word> words, int position, String terminal, int caret, String description, boolean suggest) {
    if (terminal.trim().length() == 0) {
      return;
    }
    int start = getOffset(words, position);
    String rest = Word.toString(words, position);
    if (caret < start || caret - start > rest.length()) {
      return;
    }
    String typed = rest.substring(0, caret - start);
    if (typed.length() >= terminal.length() || !(terminal.regionMatches(true, 0, typed, 0, typed.length()))) {
      return;
    }
    if (typed.length() == 0 && !(suggest)) {
      return;
    }
    SuggestItemImpl item = new SuggestItemImpl();
    item.setOption(terminal);
    item.setDescription(description);
    item.setSuffix(" ");
    item.setCompletionStart(start);
    item.setCompletionEnd(caret);
    item.setMatchingStart(0);
    item.setMatchingEnd(typed.length());
    symbol.addSuggestion(item);
  }

  /**
   * Text offset of the word at index position; past the last word it is the end of the text.
   */
  public static int getOffset(List<Word> words, int position) {
    if (position < words.size()) {
      return words.get(Math.max(0, position)).getStartOffset();
    }
    return (words.isEmpty() ? 0 : words.get(words.size() - 1).getEndOffset());
  }

  /**
   * The completions offered in the symbol tree under root, in text order, without repeats. The
   * walk ends at the first symbol marked stopSuggest. Completions inside an atom node marked
   * suggestWhole are widened to replace the whole node.
   */
  public static List<SuggestItem> collectSuggestions(Symbol root) {
    List<SuggestItem> items = new ArrayList<SuggestItem>();
    collect(root, items);
    List<SuggestItem> result = new ArrayList<SuggestItem>(items.size());
    Set<String> seen = new HashSet<String>();
    for (SuggestItem item : items) {
      String key = item.getPrefix() + "\u0000" + item.getOption() + "\u0000" + item.getSuffix() + "\u0000" + item.getCompletionStart() + "\u0000" + item.getCompletionEnd();
      if (seen.add(key)) {
        result.add(item);
      }
    }
    return result;
  }

  private static boolean collect(Symbol symbol, List<SuggestItem> items) {
    if (symbol.stopSuggest) {
      return true;
    }
    int from = items.size();
    items.addAll(symbol.getOwnSuggestions());
    boolean stop = false;
    for (Symbol child : symbol.getChildSymbols()) {
      if (collect(child, items)) {
        stop = true;
        break;
      }
    }
    if (symbol instanceof ASTNode) {
      ASTNode node = (ASTNode) symbol;
      if (node.isSuggestWhole() && node.accepted && node.length > 0) {
        for (int i = from; i < items.size(); i++) {
          SuggestItem item = items.get(i);
          if (item instanceof SuggestItemImpl && item.getCompletionStart() >= node.getStartOffset() && item.getCompletionEnd() < node.getEndOffset()) {
            ((SuggestItemImpl) item).setCompletionEnd(node.getEndOffset());
          }
        }
      }
    }
    return stop;
  }

  /**
   * Highlighting of the tree under root as non-overlapping ranges in text order. A node with a
   * style colours its text; nodes inside it may colour parts of it again, except inside an atom,
   * which keeps its own style throughout.
   */
  public static List<StyleRange> collectStyleRanges(ASTNode root) {
    List<StyleRange> result = new ArrayList<StyleRange>();
    if (root == null) {
      return result;
    }
    int end = maxEnd(root, 0);
    String[] paint = new String[end];
    paint(root, paint);
    int i = 0;
    while (i < end) {
      if (paint[i] == null) {
        i++;
        continue;
      }
      int start = i;
      while (i < end && paint[start].equals(paint[i])) {
        i++;
      }
      result.add(new StyleRange(start, i - start, paint[start], null));
    }
    return result;
  }

  private static int maxEnd(ASTNode node, int end) {
    end = Math.max(end, node.getEndOffset());
    for (ASTNode child : node.children()) {
      end = maxEnd(child, end);
    }
    return end;
  }

  private static void paint(ASTNode node, String[] paint) {
    if (node.getStyle() != null) {
      for (int i = Math.max(0, node.getStartOffset()); i < node.getEndOffset() && i < paint.length; i++) {
        paint[i] = node.getStyle();
      }
    }
    if (node.isAtom() && node.getStyle() != null) {
      return;
    }
    for (ASTNode child : node.children()) {
      paint(child, paint);
    }
  }

  /**
   * Told when each grammar rule starts and ends, e.g. for tracing a parse.
   */
  public static interface ParseListener {
    void nonTerminalEnter(String name);

    void nonTerminalExit(String name, boolean accepted, List<Word> words, int position, int length);
  }
}
