package jetbrains.mps.webr.htmlComponent.bl;

/**
 * Paging of the suggestion lists of filtering combo boxes: the client says how many items it
 * already has (skip), the server answers the next page.
 */
public class FilterUtil {
  private FilterUtil() {
  }

  /**
   * End (exclusive) of the page after skip items: skip + step, at most size; a null or negative skip starts at 0.
   */
  public static int skip(Integer skip, int size, int step) {
    int start = skip == null || skip < 0 ? 0 : skip;
    return (int) Math.min((long) size, (long) start + step);
  }

  /**
   * Start of the page that ends at to: to - step, not below 0.
   */
  public static int substract(int to, int step) {
    return Math.max(0, to - step);
  }
}
