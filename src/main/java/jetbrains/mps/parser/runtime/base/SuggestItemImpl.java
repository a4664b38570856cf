/*
 * Holds one completion as plain mutable fields with no checks between them;
 * BaseParser.suggestTerminal fills it, and collectSuggestions may later move completionEnd to the
 * end of an enclosing atom node.
 */
package jetbrains.mps.parser.runtime.base;

/**
 * A plain completion item with every field settable.
 */
public class SuggestItemImpl implements SuggestItem {
  private String option;
  private String description;
  private String prefix;
  /**
   * Fields never set keep Java defaults: null strings, zero offsets, false flags.
   */
  private String suffix;
  /**
   * An offset in the text, unlike the matching range; for typed "wh" starting at offset 10 with
   * the caret at 12, suggestTerminal sets completionStart 10, completionEnd 12, matchingStart 0
   * and matchingEnd 2.
   */
  private int completionStart;
  private int completionEnd;
  private int matchingStart;
  private int matchingEnd;
  private boolean htmlDescription;
  private boolean complete;

  public SuggestItemImpl() {
  }

  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public int getCompletionStart() {
    return completionStart;
  }

  public void setCompletionStart(int completionStart) {
    this.completionStart = completionStart;
  }

  public int getCompletionEnd() {
    return completionEnd;
  }

  public void setCompletionEnd(int completionEnd) {
    this.completionEnd = completionEnd;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public void setMatchingStart(int matchingStart) {
    this.matchingStart = matchingStart;
  }

  public int getMatchingEnd() {
    return matchingEnd;
  }

  public void setMatchingEnd(int matchingEnd) {
    this.matchingEnd = matchingEnd;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public void setHtmlDescription(boolean htmlDescription) {
    this.htmlDescription = htmlDescription;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * Always 0, so every item of this class reports the same suggestion type.
   */
  public int getSuggestionType() {
    return 0;
  }

  public boolean isSeparator() {
    return false;
  }

  /**
   * Leaves out prefix and suffix; an item without a description prints, for example, "where
   * [10..12] null".
   */
  public String toString() {
    return option + " [" + completionStart + ".." + completionEnd + "] " + description;
  }
}
