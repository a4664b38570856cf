// Stand-in for the text generation runtime: written from this project's callers.
package jetbrains.mps.gtext.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What a text builder writes into: text and indentation, kept in named content blocks with ROOT
 * holding the whole text. Subclasses hold the buffers.
 */
public abstract class TBaseBuilderContext {
  protected static final Log log = LogFactory.getLog(TBaseBuilderContext.class);
  public static final String ROOT = "ROOT";

  public TBaseBuilderContext() {
  }

  public abstract void initBuffer();

  public abstract void initBuffer(TBuffer buffer);

  protected abstract int getCurrentPosition();

  public abstract void addListener(TBaseBuilderContextListener listener);

  public abstract void removeListener(TBaseBuilderContextListener listener);

  public abstract TContent getCurrentContent();

  public abstract void increaseIndent();

  public abstract void decreaseIndent();

  public abstract TBaseBuilderContext append(String text);

  public abstract TBaseBuilderContext appendIndent();

  public abstract TBaseBuilderContext appendNewLine();

  public abstract void startContentBlock(String name);

  public abstract void endContentBlock();

  public abstract void addContentPlaceholder(String name);

  public abstract String getText();

  public abstract void saveBuffer();
}
