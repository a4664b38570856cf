/*
 * Builds the XML answer of query assist from parser results. The constructor copies each
 * SuggestItem into an Item and each StyleRange into a Range, and keeps them in fresh ArrayLists.
 * The three lists serialize inside the wrapper elements highlight, recent and suggest, in that
 * order as propOrder sets. Item and Range hold only copied ints and strings, with no reference
 * back to the parser objects.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Query assist for a search query or a command: the completions for the caret position, the
 * matching recent queries (or commands), and the style of each part of the text.
 */
@XmlRootElement(name = "IntelliSense")
@XmlType(name = "IntelliSense", propOrder = {"highlight", "recentItem", "item"})
public class IntelliSense {
  // Completions for the caret position, written as item elements inside a suggest wrapper.
  @XmlElementWrapper(name = "suggest")
  @XmlElement(name = "item")
  private List<Item> item;
  // Recent queries or commands, in the same Item shape but inside a recent wrapper.
  @XmlElementWrapper(name = "recent")
  @XmlElement(name = "item")
  private List<Item> recentItem;
  // Style ranges over the text, each a range element inside a highlight wrapper.
  @XmlElementWrapper(name = "highlight")
  @XmlElement(name = "range")
  private List<Range> highlight;

  public IntelliSense() {
  }

  // Each iterable is walked once and its order is kept; suggestions and recent entries go through
  // the same toItems mapping.
  public IntelliSense(Iterable<SuggestItem> items, Iterable<SuggestItem> recent, Iterable<StyleRange> ranges) {
    this.item = toItems(items);
    this.recentItem = toItems(recent);
    // Ranges are copied eagerly into a new list, so later changes to the source iterable do not
    // reach the response.
    this.highlight = ListSequence.fromListWithValues(new ArrayList<Range>(), Sequence.fromIterable(ranges).select(new ISelector<StyleRange, Range>() {
      public Range select(StyleRange it) {
        return new Range(it);
      }
    }));
  }

  public List<Item> getItem() {
    return this.item;
  }

  public List<Item> getRecentItem() {
    return this.recentItem;
  }

  public List<Range> getHighlight() {
    return this.highlight;
  }

  // Shared by both item lists, so suggestions and recent entries map identically.
  private static List<Item> toItems(Iterable<SuggestItem> items) {
    return ListSequence.fromListWithValues(new ArrayList<Item>(), Sequence.fromIterable(items).select(new ISelector<SuggestItem, Item>() {
      public Item select(SuggestItem it) {
        return new Item(it);
      }
    }));
  }

  /**
   * One completion: the text from completionStart to completionEnd is replaced by
   * prefix + option + suffix.
   */
  @XmlType(name = "IntelliSenseItem", propOrder = {"suffix", "prefix", "description", "option", "matchingEnd", "matchingStart", "completionEnd", "completionStart"})
  public static class Item {
    // The four offsets are copied verbatim from the SuggestItem, and no bounds are checked here.
    @XmlAttribute(name = "completionStart")
    private int completionStart;
    @XmlAttribute(name = "completionEnd")
    private int completionEnd;
    @XmlAttribute(name = "matchingStart")
    private int matchingStart;
    @XmlAttribute(name = "matchingEnd")
    private int matchingEnd;
    // Elements come out as suffix, prefix, description, option, the order propOrder sets; the
    // offset attributes carry no order in XML.
    @XmlElement(name = "option")
    private String option;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "prefix")
    private String prefix;
    @XmlElement(name = "suffix")
    private String suffix;

    public Item() {
    }

    // A plain field-by-field copy; a null string from the SuggestItem simply produces no element,
    // since JAXB omits null elements.
    public Item(SuggestItem it) {
      this.completionStart = it.getCompletionStart();
      this.completionEnd = it.getCompletionEnd();
      this.matchingStart = it.getMatchingStart();
      this.matchingEnd = it.getMatchingEnd();
      this.option = it.getOption();
      this.description = it.getDescription();
      this.prefix = it.getPrefix();
      this.suffix = it.getSuffix();
    }

    public String getOption() {
      return this.option;
    }
  }

  /**
   * A part of the text and its style, e.g. "field", "value" or "error".
   */
  @XmlType(name = "IntelliSenseRange", propOrder = {"style", "length", "start"})
  public static class Range {
    // start, length and style are copied from the StyleRange as is, with no check that the range
    // fits the text.
    @XmlAttribute(name = "start")
    private int start;
    @XmlAttribute(name = "length")
    private int length;
    @XmlAttribute(name = "style")
    private String style;

    public Range() {
    }

    public Range(StyleRange range) {
      this.start = range.getStart();
      this.length = range.getLength();
      this.style = range.getStyle();
    }

    public String getStyle() {
      return this.style;
    }
  }
}
