/*
 * Holds a keyword provider of any type together with the children, span and text of a parse match,
 * so the match can be turned into a FilterFieldNode later, once the concrete IFilterField is
 * known.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;

public class KeyWordProviderNodeFactory<T> {
  private final T keyWordProvider;
  private List<ParseTreeNode> nodes;
  private int startOffset;
  private int endOffset;
  private String textValue;

  public KeyWordProviderNodeFactory(T keyWordProvider, List<ParseTreeNode> nodes, int startOffset, int endOffset, String textValue) {
    this.keyWordProvider = keyWordProvider;
    this.nodes = nodes;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.textValue = textValue;
  }

  public T getKeyWordProvider() {
    return keyWordProvider;
  }

  /**
   * Each call makes a new node that shares this factory's nodes list, offsets and text.
   */
  public FilterFieldNode toFilterFieldNode(IFilterField filterField) {
    return new FilterFieldNode(filterField, nodes, startOffset, endOffset, textValue);
  }

  public int getStartPosition() {
    return startOffset;
  }

  public int getEndPosition() {
    return endOffset;
  }
}
