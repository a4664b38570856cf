/*
 * Strips wiki markup through WebrWikiRemoveMarkup, which writes straight into the builder context
 * instead of returning a string as the markup processor does. Like that processor, it treats the
 * whole input as one token for the yy methods, and yylex runs processInternal once per call.
 */
package jetbrains.charisma.wiki;

import java.io.IOException;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.BaseProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWikiRemoveMarkup;

/**
 * Strips the issue tracker's wiki markup and writes the escaped plain text; issue ids, file and
 * query references stay as they are written.
 */
public class CharismaWikiProcessorRemoveMarkup extends BaseProcessor {
  protected final String input;
  private int state;
  protected Entity issue;
  protected boolean exceptionsExpanded = true;

  protected CharismaWikiProcessorRemoveMarkup(String input) {
    this.input = input;
  }

  public static CharismaWikiProcessorRemoveMarkup create(String text) {
    return new CharismaWikiProcessorRemoveMarkup(text);
  }

  /**
   * The copy gets the new text together with this processor's issue and exceptionsExpanded.
   */
  public IWikiProcessor clone(String text) {
    CharismaWikiProcessorRemoveMarkup cloned = create(text);
    cloned.issue = issue;
    cloned.exceptionsExpanded = exceptionsExpanded;
    return cloned;
  }

  public CharismaWikiProcessorRemoveMarkup setIssueLinkissue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public CharismaWikiProcessorRemoveMarkup setCharismaWikiProcessor_exceptionsExpanded(boolean exceptionsExpanded) {
    this.exceptionsExpanded = exceptionsExpanded;
    return this;
  }

  protected void processInternal() throws IOException {
    WebrWikiRemoveMarkup markup = WebrWikiRemoveMarkup.create(input);
    // wrapWithDiv is inherited and passed on as it is set.
    markup.setWrapWithDiv(wrapWithDiv);
    markup.process(builderContext);
  }

  /**
   * True when there is no input text at all.
   */
  protected boolean readerNotExists() {
    return input == null;
  }

  public int yystate() {
    return state;
  }

  public void yybegin(int newState) {
    state = newState;
  }

  public String yytext() {
    return input;
  }

  public char yycharat(int pos) {
    return input.charAt(pos);
  }

  public void yypushback(int number) {
    // Always throws, whatever the number.
    throw new IllegalArgumentException("Can't push back: the whole text is one token");
  }

  public Void yylex() throws IOException {
    processInternal();
    return null;
  }
}
