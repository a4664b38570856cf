package jetbrains.charisma.smartui.suggest;

/**
 * What a completion offers; type is the number sent to the browser with each item.
 */
public enum SuggestionType {
  CATEGORY_NAME(1),
  CATEGORY_VALUE(2),
  KEYWORD(3),
  RECENT(4);

  public final int type;

  SuggestionType(int type) {
    this.type = type;
  }
}
