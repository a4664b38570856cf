/*
 * Contract for turning wiki text into a string, optionally with a builder context, with div
 * wrapping and cloning for new text; the processSafe variants declare no IOException.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

public interface IWikiProcessor {
  public String process() throws IOException;

  public String processSafe();

  public String process(TBaseBuilderContext arg0) throws IOException;

  public String processSafe(TBaseBuilderContext arg0);

  public void setWrapWithDiv(boolean arg0);

  public IWikiProcessor clone(String text);
}
