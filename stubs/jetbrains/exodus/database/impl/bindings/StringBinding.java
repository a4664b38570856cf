// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl.bindings;

import java.nio.charset.Charset;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;

/** Strings as their UTF-8 bytes. */
public class StringBinding {
  static final Charset UTF8 = Charset.forName("UTF-8");

  private StringBinding() {
  }

  public static String entryToString(ByteIterable entry) {
    return new String(entry.getBytes(), UTF8);
  }

  public static ArrayByteIterable stringToEntry(String value) {
    return new ArrayByteIterable(value.getBytes(UTF8));
  }
}
