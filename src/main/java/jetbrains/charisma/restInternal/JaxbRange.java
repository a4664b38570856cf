package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

/**
 * A part of the query text: where it starts, how long it is, and, when styled, its style
 * (e.g. "field", "value", "error") and title.
 */
@XmlType(name = "JaxbRange", propOrder = {"title", "style", "length", "start"})
public class JaxbRange {
  @XmlAttribute(name = "start")
  private int start;
  @XmlAttribute(name = "length")
  private int length;
  @XmlAttribute(name = "style")
  private String style;
  @XmlAttribute(name = "title")
  private String title;

  public JaxbRange() {
  }

  public JaxbRange(StyleRange range, boolean styled) {
    this.start = range.getStart();
    this.length = range.getLength();
    if (styled) {
      this.style = range.getStyle();
      this.title = range.getTitle();
    }
  }

  public int getStart() {
    return this.start;
  }

  public int getLength() {
    return this.length;
  }

  public String getStyle() {
    return this.style;
  }
}
