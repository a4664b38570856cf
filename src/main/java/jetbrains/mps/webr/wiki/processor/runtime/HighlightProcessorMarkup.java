/*
 * Scans the whole input for color spans and writes the escaped text between them. The body of each
 * span is rendered by a clone of this processor, so it stays in the same mode. In markup mode the
 * color becomes a font element and line ends become the break given by WikiUtil.newLine. In remove
 * mode only escaped text is written, line ends included.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders text whose only markup is {color:name-or-#RRGGBB}text{color}; the rest is escaped and
 * line ends become breaks. The remove-markup variant keeps just the text.
 */
public class HighlightProcessorMarkup extends StringScanner {
  static final Pattern COLOR = Pattern.compile("\\{color:([#\\w]+)\\}(.*?)\\{color\\}", Pattern.DOTALL);

  protected HighlightProcessorMarkup(String text) {
    super(text);
  }

  public static HighlightProcessorMarkup create(String text) {
    return new HighlightProcessorMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    return create(text);
  }

  protected boolean isRemoveMarkup() {
    return false;
  }

  @Override
  public Void yylex() throws IOException {
    Matcher m = COLOR.matcher(input);
    int pos = 0;
    // The lazy body stops at the first {color}, so spans do not nest. Text outside any span goes
    // through appendText.
    while (m.find(pos)) {
      tokenStart = pos;
      tokenEnd = m.start();
      appendText(yytext());
      tokenStart = m.start();
      tokenEnd = m.end();
      if (!isRemoveMarkup()) {
        builderContext.append("<font color=\"");
        appendEscaped(m.group(1));
        builderContext.append("\">");
      }
      // The clone is a new instance, so its wrapWithDiv is false and no second div is written.
      clone(m.group(2)).processSafe(builderContext);
      if (!isRemoveMarkup()) {
        builderContext.append("</font>");
      }
      pos = m.end();
    }
    tokenStart = pos;
    tokenEnd = input.length();
    appendText(yytext());
    return null;
  }

  private void appendText(String s) {
    if (isRemoveMarkup()) {
      appendEscaped(s);
      return;
    }
    // The -1 limit keeps trailing empty pieces, so "a\n" gives ["a", ""] and therefore one break
    // after a.
    String[] lines = s.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) {
        builderContext.append(WikiUtil.newLine());
      }
      appendEscaped(lines[i]);
    }
  }
}
