// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.bindings.IntegerBinding;
import jetbrains.exodus.database.impl.bindings.LongBinding;
import jetbrains.exodus.database.impl.bindings.StringBinding;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

/** Turns strings and numbers into entries and back. */
public class Bindings {
  private Bindings() {
  }

  public static ArrayByteIterable stringToEntry(String value) {
    return StringBinding.stringToEntry(value);
  }

  public static String entryToString(ByteIterable entry) {
    return StringBinding.entryToString(entry);
  }

  public static ArrayByteIterable compressedLongToEntry(long value) {
    LightOutputStream out = new LightOutputStream();
    LongBinding.writeCompressed(out, value);
    return out.asArrayByteIterable();
  }

  public static ArrayByteIterable compressedIntToEntry(int value) {
    LightOutputStream out = new LightOutputStream();
    IntegerBinding.writeCompressed(out, value);
    return out.asArrayByteIterable();
  }

  public static long entryToCompressedLong(ByteIterable entry) {
    return LongBinding.readCompressed(entry.iterator());
  }

  public static int entryToCompressedInt(ByteIterable entry) {
    return IntegerBinding.readCompressed(entry.iterator());
  }
}
