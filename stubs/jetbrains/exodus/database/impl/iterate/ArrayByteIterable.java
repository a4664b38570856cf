// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl.iterate;

import java.io.Serializable;
import java.util.Arrays;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.ByteIterator;

/** Bytes held in an array; compares unsigned, byte by byte. */
public class ArrayByteIterable implements ByteIterable, Comparable<ArrayByteIterable>, Serializable {
  private static final long serialVersionUID = 1L;
  private final byte[] bytes;

  public ArrayByteIterable(byte[] bytes) {
    this.bytes = bytes;
  }

  public ArrayByteIterable(ByteIterable source) {
    this(source.getBytes());
  }

  public ByteIterator iterator() {
    return new ByteIterator() {
      private int i;

      public boolean hasNext() {
        return i < bytes.length;
      }

      public byte next() {
        return bytes[i++];
      }
    };
  }

  public byte[] getBytes() {
    return bytes.clone();
  }

  public int getLength() {
    return bytes.length;
  }

  public int compareTo(ArrayByteIterable o) {
    int n = Math.min(bytes.length, o.bytes.length);
    for (int i = 0; i < n; i++) {
      int c = (bytes[i] & 0xff) - (o.bytes[i] & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return bytes.length - o.bytes.length;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArrayByteIterable && Arrays.equals(bytes, ((ArrayByteIterable) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
