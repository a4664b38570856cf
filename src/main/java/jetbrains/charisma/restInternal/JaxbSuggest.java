/*
 * Describes completions for a query: the query text and the caret position become attributes, and
 * each suggestion becomes an item element. The constructor maps each SuggestItem to a nested Item,
 * which adds a separator flag to what the IntelliSense item base class takes from the suggestion.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.IntelliSense;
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
  // The caret is stored as the caller passed it, with no check against the query's length.
  @XmlAttribute(name = "caret")
  private int caret;
  @XmlElement(name = "item")
  private List<Item> item;

  public JaxbSuggest() {
  }

  public JaxbSuggest(String query, int caret, Iterable<SuggestItem> items) {
    this.query = query;
    this.caret = caret;
    // Each SuggestItem is wrapped in turn, one Item per input, so the list keeps the input's order
    // and length.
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
   * One completion, as IntelliSense gives it; a separator only heads a group of items.
   */
  @XmlType(name = "JaxbSuggestItem", propOrder = {"separator"})
  public static class Item extends IntelliSense.Item {
    @XmlAttribute(name = "separator")
    private boolean separator;

    public Item() {
    }

    // The base constructor fills what IntelliSense.Item reads from the suggestion; this class adds
    // only whether the suggestion is a separator.
    public Item(SuggestItem it) {
      super(it);
      this.separator = it.isSeparator();
    }
  }
}
