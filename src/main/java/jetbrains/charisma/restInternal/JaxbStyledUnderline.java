package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

/**
 * An underline whose ranges also carry their style, for highlighting the search box.
 */
@XmlRootElement(name = "styledUnderline")
@XmlType(name = "JaxbStyledUnderline")
public class JaxbStyledUnderline extends JaxbUnderline {
  public JaxbStyledUnderline() {
  }

  public JaxbStyledUnderline(String query, Iterable<StyleRange> ranges) {
    super(query, ranges, true);
  }
}
