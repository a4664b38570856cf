/*
 * Base class for output buffers. Subclasses decide storage through append, flushTo and getSize,
 * while this class adds indentation, newlines and getString.
 */
package webr.framework.textBuilder;

import java.io.StringWriter;
import java.io.Writer;

import jetbrains.mps.webr.runtime.util.ApplicationManager;

import org.apache.commons.lang.StringUtils;

public abstract class WebrBuffer {

  protected static String[] SPACES;

  static {
    // SPACES[i] holds 2 * i spaces, so SPACES[3] is six spaces; the indent must stay between 0 and
    // 127.
    final int max = 128;
    SPACES = new String[max];
    for (int i = 0; i < max; i++) {
      SPACES[i] = StringUtils.repeat("  ", i);
    }
  }

  protected static final String NL = "\n";

  /**
   * Calling decreaseIndent more often than increaseIndent makes this negative, and appendIndent
   * then indexes out of range.
   */
  protected byte indent;
  protected String encoding;

  public WebrBuffer(){
    encoding = "UTF-8";
  }

  public WebrBuffer(final String encoding){
    this.encoding = encoding;
  }

  abstract void flushTo(final Writer out);

  public abstract void append(final String text);

  public abstract int getSize();

  void increaseIndent() {
    indent++;
  }

  void decreaseIndent() {
    indent--;
  }

  public void appendIndent() {
    // Indentation is written only in debug mode.
    if (ApplicationManager.isDebugMode()) {
      append(SPACES[indent]);
    }
  }

  public void appendNewLine() {
    append(NL);
  }

  public String getString() {
    // getSize presizes the writer, and flushTo fills it.
    final StringWriter sw = new StringWriter(getSize());
    flushTo(sw);
    return sw.toString();
  }
}
