/*
 * Writes each appended string straight to the wrapped Writer, so it keeps no text and has nothing
 * to flush or measure.
 */
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.Writer;

public class PipeBuffer extends WebrBuffer {

  private Writer out;

  public PipeBuffer(final Writer out) {
    this.out = out;
  }

  void flushTo(final Writer out) {

  }

  public int getSize() {
    // Because of this, the inherited getString cannot be used on this buffer.
    throw new UnsupportedOperationException();
  }

  public void append(final String text) {
    try {
      out.write(text);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
