// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

/** Reads an object from an entry's bytes and writes it to them; subclasses give the format. */
public abstract class AbstractTupleBinding {
  public abstract Object iteratorToObject(ByteIterator iterator);

  public abstract void objectToEntry(Object object, LightOutputStream output);

  public Object entryToObject(ByteIterable entry) {
    return iteratorToObject(entry.iterator());
  }

  public ArrayByteIterable objectToEntry(Object object) {
    LightOutputStream out = new LightOutputStream();
    objectToEntry(object, out);
    return out.asArrayByteIterable();
  }
}
