package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Base of the markup processors: a scanner over the text that writes its output into a builder
 * context. process(context) writes into the given context and returns ""; process() renders into
 * a fresh context and returns the text.
 */
public abstract class BaseProcessor implements IWikiProcessor {
  private static final Log log = LogFactory.getLog(BaseProcessor.class);

  protected TBaseBuilderContext builderContext;
  protected boolean wrapWithDiv;
  /**
   * The current token's text, cached by getText(); actions reset it to null when done.
   */
  protected String text;

  public void setWrapWithDiv(boolean wrapWithDiv) {
    this.wrapWithDiv = wrapWithDiv;
  }

  protected String getText() {
    if (text == null) {
      text = yytext();
    }
    return text;
  }

  public String process() throws IOException {
    TBuilderContext context = new TBuilderContext();
    process(context);
    return context.getText();
  }

  public String processSafe() {
    TBuilderContext context = new TBuilderContext();
    processSafe(context);
    return context.getText();
  }

  public String process(TBaseBuilderContext context) throws IOException {
    TBaseBuilderContext saved = builderContext;
    builderContext = context;
    try {
      if (!readerNotExists()) {
        processInternal();
      }
    } finally {
      builderContext = saved;
      text = null;
    }
    return "";
  }

  /**
   * As process(context), but a scanner failure is logged and the output written so far is kept.
   */
  public String processSafe(TBaseBuilderContext context) {
    try {
      return process(context);
    } catch (IOException e) {
      log.error("Can't process wiki markup", e);
    } catch (RuntimeException e) {
      log.error("Can't process wiki markup", e);
    } catch (Error e) {
      log.error("Can't process wiki markup", e);
    }
    return "";
  }

  protected abstract void processInternal() throws IOException;

  protected abstract boolean readerNotExists();

  public abstract int yystate();

  public abstract void yybegin(int newState);

  public abstract String yytext();

  public abstract char yycharat(int pos);

  public abstract void yypushback(int number);

  public abstract Void yylex() throws IOException;
}
