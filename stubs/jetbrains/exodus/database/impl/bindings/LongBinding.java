// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl.bindings;

import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

/** Longs written compressed: 7 bits a byte, the high bit marking that more bytes follow. */
public class LongBinding {
  private LongBinding() {
  }

  public static void writeCompressed(LightOutputStream output, long value) {
    while ((value & ~0x7fL) != 0) {
      output.writeFast((int) ((value & 0x7f) | 0x80));
      value >>>= 7;
    }
    output.writeFast((int) value);
  }

  public static long readCompressed(ByteIterator iterator) {
    long result = 0;
    for (int shift = 0; ; shift += 7) {
      int b = iterator.next() & 0xff;
      result |= (long) (b & 0x7f) << shift;
      if ((b & 0x80) == 0) {
        return result;
      }
    }
  }
}
