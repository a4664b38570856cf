package jetbrains.mps.webr.runtime.cache;

import javax.servlet.http.HttpServletResponse;

/**
 * Cache headers of answers.
 */
public final class CacheControlUtil {
  private CacheControlUtil() {
  }

  /**
   * Tells browsers and proxies to keep no copy of the answer.
   */
  public static void setNonCacheableHeaders(HttpServletResponse response) {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
  }
}
