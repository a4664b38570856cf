/*
 * A stateless prefix-tree predicate, shared through get, that matches field nodes whose category
 * alias is a filter.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class FilterCategoryPredicate implements IPredicate<BaseFieldNode> {
  private static FilterCategoryPredicate instance = new FilterCategoryPredicate();

  private FilterCategoryPredicate() {
  }

  public boolean matches(BaseFieldNode value) {
    return value.getCategoryAlias().isFilter();
  }

  public static IPredicate<BaseFieldNode> get() {
    return instance;
  }
}
