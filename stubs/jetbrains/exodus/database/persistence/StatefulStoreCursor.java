// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence;

import java.util.List;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;

/** Walks a store's entries in key order, over the entries as they were when it was opened. */
public class StatefulStoreCursor {
  private final List<ArrayByteIterable[]> entries;
  private int position = -1;

  StatefulStoreCursor(List<ArrayByteIterable[]> entries) {
    this.entries = entries;
  }

  /** Moves to the first entry whose key is not less than the key; returns its value, or null if there is none. */
  public ByteIterable getSearchKeyRange(ByteIterable key) {
    ArrayByteIterable k = key instanceof ArrayByteIterable ? (ArrayByteIterable) key : new ArrayByteIterable(key);
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i)[0].compareTo(k) >= 0) {
        position = i;
        return entries.get(i)[1];
      }
    }
    position = entries.size();
    return null;
  }

  public boolean getNext() {
    if (position < entries.size()) {
      position++;
    }
    return position < entries.size();
  }

  public ByteIterable getKey() {
    return position >= 0 && position < entries.size() ? entries.get(position)[0] : null;
  }

  public ByteIterable getValue() {
    return position >= 0 && position < entries.size() ? entries.get(position)[1] : null;
  }

  public void close() {
    position = entries.size();
  }
}
