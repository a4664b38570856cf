// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl.iterate;

import java.io.ByteArrayOutputStream;

/** A growing byte buffer that bindings write entries into. */
public class LightOutputStream {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public LightOutputStream() {
  }

  public void writeFast(int b) {
    out.write(b);
  }

  public void write(byte[] bytes) {
    out.write(bytes, 0, bytes.length);
  }

  public int size() {
    return out.size();
  }

  public ArrayByteIterable asArrayByteIterable() {
    return new ArrayByteIterable(out.toByteArray());
  }
}
