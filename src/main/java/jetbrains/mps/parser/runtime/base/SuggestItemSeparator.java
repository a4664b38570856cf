package jetbrains.mps.parser.runtime.base;

/**
 * A heading between groups of completion items, e.g. before the recent queries.
 */
public class SuggestItemSeparator extends SuggestItemImpl {
  public static final int SEPARATOR_TYPE = -1;

  public SuggestItemSeparator(String description) {
    setDescription(description);
  }

  public int getSuggestionType() {
    return SEPARATOR_TYPE;
  }

  public boolean isSeparator() {
    return true;
  }

  public String toString() {
    return "--- " + getDescription() + " ---";
  }
}
