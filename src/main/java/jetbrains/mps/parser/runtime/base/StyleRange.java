package jetbrains.mps.parser.runtime.base;

/**
 * A span of the input text, from start for length chars, to be shown in a style. title is an
 * optional hint for the span, e.g. an error message; it may be null.
 */
public class StyleRange {
  private final int start;
  private final int length;
  private final String style;
  private final String title;

  public StyleRange(int start, int length, String style, String title) {
    this.start = start;
    this.length = length;
    this.style = style;
    this.title = title;
  }

  public int getStart() {
    return start;
  }

  public int getLength() {
    return length;
  }

  public String getStyle() {
    return style;
  }

  public String getTitle() {
    return title;
  }

  public String toString() {
    return style + "[" + start + ".." + (start + length) + "]" + (title == null ? "" : " " + title);
  }
}
