package jetbrains.mps.webr.runtime.templateComponent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Gives the generated style keys of the markup short class names: one per key, the same for the
 * whole run.
 */
public class InlineClassIdMap {
  private static final InlineClassIdMap INSTANCE = new InlineClassIdMap();

  private final ConcurrentMap<String, String> ids = new ConcurrentHashMap<String, String>();

  private InlineClassIdMap() {
  }

  public static InlineClassIdMap getInstance() {
    return INSTANCE;
  }

  public String getId(String key) {
    String id = ids.get(key);
    if (id == null) {
      synchronized (ids) {
        id = ids.get(key);
        if (id == null) {
          id = "ic" + Integer.toString(ids.size(), 36);
          ids.put(key, id);
        }
      }
    }
    return id;
  }
}
