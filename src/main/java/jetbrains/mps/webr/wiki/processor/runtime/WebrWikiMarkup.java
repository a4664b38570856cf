/*
 * Renders by handing the whole input to WikiTextRenderer with plain mode off, so the HTML goes
 * into the builder context of the current process call.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

/**
 * Renders the wiki markup of WebrWiki to HTML.
 */
public final class WebrWikiMarkup extends StringScanner {
  private WebrWikiMarkup(String text) {
    super(text);
  }

  public static WebrWikiMarkup create(String text) {
    return new WebrWikiMarkup(text);
  }

  @Override
  public IWikiProcessor clone(String text) {
    return create(text);
  }

  @Override
  public Void yylex() throws IOException {
    // The token spans the whole input for the run.
    tokenStart = 0;
    tokenEnd = input.length();
    WikiTextRenderer.run(this, false);
    return null;
  }
}
