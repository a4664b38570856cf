package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * A value found in a keyword tree: it can be suggested, it may depend on the context, and it
 * names the field it filters by when written alone ("#value").
 */
public interface IFilterField<T> extends Suggestable, Contextual {
  BaseField getAloneFilterGroup();

  T getFilterValue();
}
