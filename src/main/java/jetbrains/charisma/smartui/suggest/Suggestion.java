/*
 * Represents one completion option offered to the user, extending the parser runtime's suggest
 * item with a SuggestionType, a category name and an optional multi-value description. The
 * constructors set the option text, the completion and matching ranges, and derive the complete
 * flag from how much of the option was matched. The category name is resolved lazily through an
 * overridable hook.
 */
package jetbrains.charisma.smartui.suggest;

import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

import org.jetbrains.annotations.Nullable;

public class Suggestion extends SuggestItemImpl {

  public static final int OPTIONS_LIMIT = 15;

  private SuggestionType type = SuggestionType.CATEGORY_VALUE;

  private String categoryName = null;

  private String multiValueDescription = null;

  /**
   * Copies option, description, both ranges, the HTML flag, type, complete flag and category name
   * from another suggestion.
   */
  public Suggestion(final Suggestion copy) {
    setOption(copy.getOption());
    setDescription(copy.getDescription());
    setCompletionStart(copy.getCompletionStart());
    setCompletionEnd(copy.getCompletionEnd());
    setMatchingStart(copy.getMatchingStart());
    setMatchingEnd(copy.getMatchingEnd());
    setHtmlDescription(copy.isHtmlDescription());
    setType(copy.getType());
    setComplete(copy.isComplete());
    setCategoryName(copy.getCategoryName());
  }

  public Suggestion(String option, String description) {
    setOption(option);
    setDescription(description);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd,
      int matchingStart, int matchingEnd,
      SuggestionType type) {
    this(option, description);
    setCompletionStart(completionStart);
    setCompletionEnd(completionEnd);
    setMatchingStart(matchingStart);
    setMatchingEnd(matchingEnd);
    setType(type);
    // Complete only when the match covers the whole option; for option "bug", matchingStart 0 and
    // matchingEnd 3 gives true, while matchingEnd 2 gives false.
    setComplete((matchingStart == 0) && (matchingEnd == option.length()));
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd,
      int matchingStart, int matchingEnd,
      SuggestionType type, String categoryName) {
    this(option, description, completionStart, completionEnd, matchingStart, matchingEnd, type);
    setCategoryName(categoryName);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd,  SuggestionType type) {
    // The matching range is fixed at 0..0, so the suggestion is complete only if the option is
    // empty, and its description is treated as HTML.
    this(option, description, completionStart, completionEnd, 0, 0, type);
    setHtmlDescription(true);
  }

  public void setType(SuggestionType type) {
    this.type = type;
  }

  public SuggestionType getType() {
    return type;
  }

  @Override
  public int getSuggestionType() {
    // Reports the numeric code held by the SuggestionType constant rather than the enum itself.
    return type.type;
  }

  @Override
  public String toString() {
    StringBuilder toString = new StringBuilder();
    toString.append(this.getType()).append(": ").append(super.toString());
    return toString.toString();
  }

  @Nullable
  public String getCategoryName() {
    // A null name triggers calculateCategoryName; since that returns null here, the name stays
    // null and the hook is called again on each access unless a subclass or setter supplies a
    // value.
    if (categoryName == null) {
      categoryName = calculateCategoryName();
    }
    return categoryName;
  }

  public String calculateCategoryName() {
    return null;
  }

  /**
   * Description shown when the value is offered for a multi-valued field; may be null.
   */
  public String getMultiValueDescription() {
    return multiValueDescription;
  }

  public void setMultiValueDescription(String multiValueDescription) {
    this.multiValueDescription = multiValueDescription;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  private static String getPrefix(String query) {
    // Returns the text after the last space: "state open" gives "open", and a query without spaces
    // gives the whole query because lastIndexOf returns -1.
    int st = query.lastIndexOf(' ');
    return query.substring(st + 1);
  }
}
