package jetbrains.mps.parser.runtime.base;

import java.util.Collections;

/**
 * One completion offered for a half-typed text. The text from completionStart to completionEnd
 * is to be replaced by prefix + option + suffix; matchingStart..matchingEnd is the part of the
 * option that the typed text matched.
 */
public interface SuggestItem {
  Iterable<SuggestItem> EMPTY = Collections.<SuggestItem>emptyList();

  String getOption();

  String getDescription();

  String getPrefix();

  String getSuffix();

  int getCompletionStart();

  int getCompletionEnd();

  int getMatchingStart();

  int getMatchingEnd();

  boolean isHtmlDescription();

  /**
   * True when the typed text already matches the whole option.
   */
  boolean isComplete();

  int getSuggestionType();

  /**
   * True for a heading that separates groups of items and is not itself a completion.
   */
  boolean isSeparator();
}
