package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Completions for a search query at a caret position.
 */
@XmlRootElement(name = "suggest")
@XmlType(name = "JaxbSuggest", propOrder = {"item", "caret", "query"})
public class JaxbSuggest {
  @XmlAttribute(name = "query")
  private String query;
  @XmlAttribute(name = "caret")
  private int caret;
  @XmlElement(name = "item")
  private List<Item> item;

  public JaxbSuggest() {
  }

  public JaxbSuggest(String query, int caret, Iterable<SuggestItem> items) {
    this.query = query;
    this.caret = caret;
    this.item = ListSequence.fromListWithValues(new ArrayList<Item>(), Sequence.fromIterable(items).select(new ISelector<SuggestItem, Item>() {
      public Item select(SuggestItem it) {
        return new Item(it);
      }
    }));
  }

  public String getQuery() {
    return this.query;
  }

  public List<Item> getItem() {
    return this.item;
  }

  /**
   * One completion: the text from completionStart to completionEnd becomes
   * prefix + option + suffix. A separator only heads a group of items.
   */
  @XmlType(name = "JaxbSuggestItem", propOrder = {"separator", "suffix", "prefix", "description", "option", "matchingEnd", "matchingStart", "completionEnd", "completionStart"})
  public static class Item {
    @XmlAttribute(name = "completionStart")
    private int completionStart;
    @XmlAttribute(name = "completionEnd")
    private int completionEnd;
    @XmlAttribute(name = "matchingStart")
    private int matchingStart;
    @XmlAttribute(name = "matchingEnd")
    private int matchingEnd;
    @XmlElement(name = "option")
    private String option;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "prefix")
    private String prefix;
    @XmlElement(name = "suffix")
    private String suffix;
    @XmlAttribute(name = "separator")
    private boolean separator;

    public Item() {
    }

    public Item(SuggestItem it) {
      this.completionStart = it.getCompletionStart();
      this.completionEnd = it.getCompletionEnd();
      this.matchingStart = it.getMatchingStart();
      this.matchingEnd = it.getMatchingEnd();
      this.option = it.getOption();
      this.description = it.getDescription();
      this.prefix = it.getPrefix();
      this.suffix = it.getSuffix();
      this.separator = it.isSeparator();
    }

    public String getOption() {
      return this.option;
    }
  }
}
