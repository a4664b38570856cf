package jetbrains.mps.webr.runtime.constants;

/**
 * Names the framework shares with the servlet container and the browser.
 */
public final class WebrConstants {
  private WebrConstants() {
  }

  /**
   * The name of the cookie that carries the HTTP session id (the servlet container's default).
   */
  public static String JSESSIONID() {
    return "JSESSIONID";
  }
}
