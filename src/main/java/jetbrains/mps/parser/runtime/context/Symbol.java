package jetbrains.mps.parser.runtime.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * One grammar element matched (or tried) at a word position. A parser rule sets position, length
 * (in words) and accepted, and appends every sub-symbol it tried, accepted or not, so that the
 * symbol tree keeps the completions offered by failed branches too. stopSuggest marks the point
 * after which no more completions are collected.
 */
public class Symbol {
  public int position;
  public int length;
  public boolean accepted;
  public boolean stopSuggest;

  private List<Symbol> children;
  private List<SuggestItem> suggestions;

  public Symbol(int position, boolean accepted) {
    this.position = position;
    this.accepted = accepted;
  }

  public void append(Symbol symbol) {
    if (symbol == null) {
      return;
    }
    if (children == null) {
      children = new ArrayList<Symbol>(2);
    }
    children.add(symbol);
  }

  public List<Symbol> getChildSymbols() {
    return (children == null ? Collections.<Symbol>emptyList() : Collections.unmodifiableList(children));
  }

  protected void clearChildSymbols() {
    children = null;
  }

  public void addSuggestion(SuggestItem item) {
    if (suggestions == null) {
      suggestions = new ArrayList<SuggestItem>(2);
    }
    suggestions.add(item);
  }

  /**
   * Completions offered by this symbol itself, not by its sub-symbols.
   */
  public List<SuggestItem> getOwnSuggestions() {
    return (suggestions == null ? Collections.<SuggestItem>emptyList() : Collections.unmodifiableList(suggestions));
  }

  protected void copySymbolState(Symbol from) {
    children = (from.children == null ? null : new ArrayList<Symbol>(from.children));
    suggestions = (from.suggestions == null ? null : new ArrayList<SuggestItem>(from.suggestions));
  }

  public String toString() {
    return "[" + position + "+" + length + (accepted ? "" : " rejected") + "]";
  }
}
