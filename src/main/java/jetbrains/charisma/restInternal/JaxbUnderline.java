/*
 * Lists the ranges of a query text under a query attribute, one range element per range. The
 * styled flag given to the protected constructor decides whether each range also keeps its style
 * and title, which lets subclasses turn styling on.
 */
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
import jetbrains.mps.parser.runtime.base.StyleRange;

/**
 * The parts of a search query, as ranges of its text.
 */
@XmlRootElement(name = "underline")
@XmlType(name = "JaxbUnderline", propOrder = {"range", "query"})
public class JaxbUnderline {
  @XmlAttribute(name = "query")
  private String query;
  @XmlElement(name = "range")
  private List<JaxbRange> range;

  public JaxbUnderline() {
  }

  // Plain underline: ranges keep only start and length, so style and title stay null and are left
  // out of the output.
  public JaxbUnderline(String query, Iterable<StyleRange> ranges) {
    this(query, ranges, false);
  }

  // styled is final because the anonymous selector below reads it.
  protected JaxbUnderline(String query, Iterable<StyleRange> ranges, final boolean styled) {
    this.query = query;
    this.range = ListSequence.fromListWithValues(new ArrayList<JaxbRange>(), Sequence.fromIterable(ranges).select(new ISelector<StyleRange, JaxbRange>() {
      public JaxbRange select(StyleRange it) {
        return new JaxbRange(it, styled);
      }
    }));
  }

  public String getQuery() {
    return this.query;
  }

  public List<JaxbRange> getRange() {
    return this.range;
  }
}
