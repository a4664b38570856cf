package jetbrains.charisma.installation;

/**
 * One row of the licence limits table: what is counted, how much is used, the licensed maximum
 * and the value that means "no limit".
 */
public class Limitation {
  private final String title;
  private final long current;
  private final long max;
  private final long unlimited;

  public Limitation(String title, long current, long max, long unlimited) {
    this.title = title;
    this.current = current;
    this.max = max;
    this.unlimited = unlimited;
  }

  public String getTitle() {
    return title;
  }

  public long getCurrent() {
    return current;
  }

  public long getMax() {
    return max;
  }

  public boolean isLimited() {
    return max != unlimited;
  }

  /**
   * The used part of the maximum (1.0 is all of it), or -1 when it is not known.
   */
  public float getPercent() {
    long used = getCurrent();
    if (used < 0 || max <= 0) {
      return -1;
    }
    return (float) used / max;
  }

  public String getPresenation(long value) {
    return String.valueOf(value);
  }
}
