/*
 * Strips the markup by running WikiTextRenderer in plain mode over the whole input.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

/**
 * Strips the rich text markup (headers, styles, colors, rules), leaving the escaped text.
 */
public final class RichTextWikiProcessorRemoveMarkup extends StringScanner {
  private RichTextWikiProcessorRemoveMarkup(String text) {
    super(text);
  }

  public static RichTextWikiProcessorRemoveMarkup create(String text) {
    return new RichTextWikiProcessorRemoveMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    return create(text);
  }

  @Override
  public Void yylex() throws IOException {
    // Setting the token to the whole input makes yytext return all of the text during the run.
    tokenStart = 0;
    tokenEnd = input.length();
    WikiTextRenderer.run(this, true);
    return null;
  }
}
