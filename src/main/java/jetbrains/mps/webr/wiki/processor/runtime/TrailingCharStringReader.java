package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.Reader;

/**
 * Reads a string followed by one extra character, so that end-of-line rules of a scanner also
 * match on the last line.
 */
public class TrailingCharStringReader extends Reader {
  private final String text;
  private final char trailing;
  private int position;

  public TrailingCharStringReader(String text, char trailing) {
    this.text = text;
    this.trailing = trailing;
  }

  @Override
  public int read(char[] buffer, int offset, int length) {
    int total = text.length() + 1;
    if (position >= total) {
      return -1;
    }
    int count = 0;
    while (count < length && position < total) {
      buffer[offset + count] = position < text.length() ? text.charAt(position) : trailing;
      position++;
      count++;
    }
    return count;
  }

  @Override
  public void close() {
    position = text.length() + 1;
  }
}
