package jetbrains.charisma.cache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The "sizeUtil" bean: counts the issues of search results. A result counted once is remembered
 * for as long as the same result object is in use, so pages that ask for one result's size several
 * times count it once. count() and hitRate() report on that memory.
 */
public class SizeUtil {
  private final Map<Iterable<?>, Integer> sizes = Collections.synchronizedMap(new WeakHashMap<Iterable<?>, Integer>());
  private long hits;
  private long misses;

  public SizeUtil() {
  }

  public int getSize(Iterable<?> iterable) {
    Integer size = sizes.get(iterable);
    synchronized (this) {
      if (size != null) {
        hits++;
        return size;
      }
      misses++;
    }
    size = QueryOperations.getSize((Iterable) iterable);
    sizes.put(iterable, size);
    return size;
  }

  /**
   * The size, but counting stops at atLeast: min(size, atLeast).
   */
  public int getSizeAtLeast(Iterable<?> iterable, int atLeast) {
    Integer size = sizes.get(iterable);
    if (size != null) {
      return Math.min(size, atLeast);
    }
    int n = 0;
    for (Object ignored : iterable) {
      if (++n >= atLeast) {
        break;
      }
    }
    return n;
  }

  /**
   * How many results are remembered now.
   */
  public int count() {
    return sizes.size();
  }

  /**
   * The share of getSize calls answered from memory, 0 to 1.
   */
  public synchronized double hitRate() {
    long all = hits + misses;
    return all == 0 ? 0 : (double) hits / all;
  }
}
