package jetbrains.mps.webr.runtime.util;

/**
 * The cookie domain for a server name.
 */
public final class DomainUtil {
  private DomainUtil() {
  }

  /**
   * Null (a host-only cookie) for a name without a dot such as "localhost" and for an IP
   * address, which browsers refuse as a cookie domain; otherwise the name itself.
   */
  public static String getDomainPattern(String serverName) {
    if (serverName == null || serverName.indexOf('.') < 0) {
      return null;
    }
    if (serverName.matches("[0-9.]+") || serverName.indexOf(':') >= 0) {
      return null;
    }
    return serverName;
  }
}
