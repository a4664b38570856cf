// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl.bindings;

import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

/** Ints written compressed: 7 bits a byte, the high bit marking that more bytes follow. */
public class IntegerBinding {
  private IntegerBinding() {
  }

  public static void writeCompressed(LightOutputStream output, int value) {
    LongBinding.writeCompressed(output, value & 0xffffffffL);
  }

  public static int readCompressed(ByteIterator iterator) {
    return (int) LongBinding.readCompressed(iterator);
  }
}
