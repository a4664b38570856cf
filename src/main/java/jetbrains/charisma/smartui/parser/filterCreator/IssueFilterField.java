package jetbrains.charisma.smartui.parser.filterCreator;

/**
 * A filter value of type T.
 */
public interface IssueFilterField<T> extends IFilterField<T>, LegacyFilterField<T> {
  T getFilterValue();
}
