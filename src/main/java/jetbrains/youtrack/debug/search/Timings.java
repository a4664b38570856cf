package jetbrains.youtrack.debug.search;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stopwatch for the steps of a search: each checkpoint records the time since the previous one
 * (or since creation) under its name.
 */
public class Timings {
  public final Map<String, Long> data = new LinkedHashMap<String, Long>();
  private final long start = System.nanoTime();
  private long last = start;

  public void checkpoint(String name) {
    long now = System.nanoTime();
    Long before = data.get(name);
    data.put(name, (before == null ? 0L : before) + now - last);
    last = now;
  }

  public long getTotal() {
    return last - start;
  }

  public String formatNanos(long nanos) {
    return String.format(Locale.ENGLISH, "%.3f ms", nanos / 1000000.0);
  }
}
