/*
 * Buffers appended strings in a list and writes them in order to a Writer on flush, then empties
 * itself. It keeps a running character count for getSize.
 */
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ListStringBuffer extends WebrBuffer {

  private final List<String> buffer = new ArrayList<String>();
  private int size = 0;

  public ListStringBuffer() {
  }

  public ListStringBuffer(String encoding) {
    super(encoding);
  }

  void flushTo(final Writer writer) {
    for (String s : buffer) {
      // Null entries are skipped, and an IOException is rethrown unchecked.
      if (s != null) {
        try {
          writer.write(s);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
    clear();
  }

  private void clear() {
    buffer.clear();
    size = 0;
  }

  public void append(final String text) {
    buffer.add(text);
    size += text.length();
  }

  public int getSize() {
    return size;
  }
}
