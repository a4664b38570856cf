/*
 * Runs WikiTextRenderer over the whole input in plain mode, which writes the text without tags and
 * keeps blocks apart with line ends.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

/**
 * Strips the wiki markup of WebrWiki, leaving the escaped text.
 */
public final class WebrWikiRemoveMarkup extends StringScanner {
  private WebrWikiRemoveMarkup(String text) {
    super(text);
  }

  public static WebrWikiRemoveMarkup create(String text) {
    return new WebrWikiRemoveMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    return create(text);
  }

  @Override
  public Void yylex() throws IOException {
    // The token covers the whole input, so yytext gives all of it.
    tokenStart = 0;
    tokenEnd = input.length();
    WikiTextRenderer.run(this, true);
    return null;
  }
}
