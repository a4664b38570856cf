package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * A processor written by hand over the whole text rather than generated from a grammar. The
 * scanner state (token start and end) follows the same yy* contract as the generated ones.
 */
abstract class StringScanner extends BaseProcessor {
  protected final String input;
  protected int tokenStart;
  protected int tokenEnd;
  private int state;

  protected StringScanner(String input) {
    this.input = input;
  }

  @Override
  protected void processInternal() throws IOException {
    tokenStart = 0;
    tokenEnd = 0;
    if (wrapWithDiv) {
      builderContext.append("<div class=\"wiki text\">");
    }
    yylex();
    if (wrapWithDiv) {
      builderContext.append("</div>");
    }
  }

  @Override
  protected boolean readerNotExists() {
    return input == null;
  }

  @Override
  public int yystate() {
    return state;
  }

  @Override
  public void yybegin(int newState) {
    state = newState;
  }

  @Override
  public String yytext() {
    return input.substring(tokenStart, tokenEnd);
  }

  @Override
  public char yycharat(int pos) {
    return input.charAt(tokenStart + pos);
  }

  @Override
  public void yypushback(int number) {
    if (number > tokenEnd - tokenStart) {
      throw new IllegalArgumentException("Can't push back more than the token");
    }
    tokenEnd -= number;
  }

  protected void appendEscaped(String s) {
    builderContext.append(BaseHtmlStringUtil.html(s));
  }
}
