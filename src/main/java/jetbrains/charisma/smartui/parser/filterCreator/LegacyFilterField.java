package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

/**
 * A value that can put itself into the properties filter built from an old-style parse tree.
 */
public interface LegacyFilterField<T> {
  void addToIssuesPropertiesFilter(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<T>> keyWordProviderNode, IssuePropertiesFilter filter);
}
