/*
 * Works out the current request's browser family, browser version, operating system and whether it
 * is mobile, using substring and regex tests on the User-Agent header. Each public query reads the
 * header again through getUserAgent, which lower-cases it, so every marker and pattern here is
 * written in lower case. getKnownBrowserVersion first takes the family from getUserBrowser and
 * then applies only the version pattern of that family.
 */
package jetbrains.mps.webr.runtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

/**
 * Reads the browser, its version and the operating system from the User-Agent header of the
 * current request. Without a request (mail and Jabber rendering in job threads) the browser and
 * system are UNKNOWN and nothing is mobile.
 */
public final class UserAgentUtil {
  /**
   * Any one of these substrings anywhere in the lower-cased header makes the browser mobile; an
   * Android phone, for example, matches "android".
   */
  private static final String[] MOBILE_MARKERS = {"iphone", "ipod", "android", "blackberry", "windows ce", "windows phone", "opera mini", "opera mobi", "symbian", "palm", "webos", "mobile safari", "iemobile", "fennec", "nokia", "midp"};
  /**
   * Group 1 of each version pattern is the major number plus at most one minor part, so "msie
   * 10.0b" gives "10.0" and "firefox/3.6.28" gives "3.6".
   */
  private static final Pattern MSIE = Pattern.compile("msie ([0-9]+(\\.[0-9]+)?)");
  /**
   * Used when there is no msie token, taking the number after rv:, so "trident/7.0; rv:11.0" gives
   * "11.0".
   */
  private static final Pattern TRIDENT = Pattern.compile("trident/.*rv:([0-9]+(\\.[0-9]+)?)");
  private static final Pattern FIREFOX = Pattern.compile("firefox/([0-9]+(\\.[0-9]+)?)");
  private static final Pattern OPERA = Pattern.compile("(?:opera|opr)[/ ]([0-9]+(\\.[0-9]+)?)");
  private static final Pattern OPERA_VERSION = Pattern.compile("version/([0-9]+(\\.[0-9]+)?)");
  private static final Pattern CHROME = Pattern.compile("chrome/([0-9]+(\\.[0-9]+)?)");
  /**
   * Safari's own number follows "version/", and that token must come before "safari" in the
   * header.
   */
  private static final Pattern SAFARI = Pattern.compile("version/([0-9]+(\\.[0-9]+)?).*safari");

  private UserAgentUtil() {
  }

  private static String getUserAgent() {
    HttpServletRequest request = BaseApplication.getRequest();
    // With no request, every query falls back to UNKNOWN, "0" or not mobile.
    if (request == null) {
      return null;
    }
    String userAgent = request.getHeader("User-Agent");
    return userAgent == null ? null : userAgent.toLowerCase();
  }

  public static UserBrowser getUserBrowser() {
    return getUserBrowser(getUserAgent());
  }

  private static UserBrowser getUserBrowser(String userAgent) {
    if (userAgent == null) {
      return UserBrowser.UNKNOWN;
    }
    // The order of the tests settles headers that name several families, because the first match
    // wins. Opera comes first because its newer headers carry "opr/" next to chrome and safari
    // tokens. Chrome comes before Safari because a Chrome header also contains "safari".
    if (userAgent.contains("opera") || userAgent.contains("opr/")) {
      return UserBrowser.OPERA;
    }
    if (userAgent.contains("msie") || userAgent.contains("trident/")) {
      return UserBrowser.INTERNET_EXPLORER;
    }
    if (userAgent.contains("firefox")) {
      return UserBrowser.FIREFOX;
    }
    if (userAgent.contains("chrome")) {
      return UserBrowser.CHROME;
    }
    if (userAgent.contains("safari")) {
      return UserBrowser.SAFARI;
    }
    return UserBrowser.UNKNOWN;
  }

  /**
   * The major.minor version of the browser, e.g. "7.0" for MSIE 7.0; "0" when it is not known.
   */
  public static String getKnownBrowserVersion() {
    String userAgent = getUserAgent();
    String version = null;
    // The family and the version come from the same lower-cased header, read once.
    switch (getUserBrowser(userAgent)) {
      case INTERNET_EXPLORER:
        // The old msie token is tried first, and the Trident rv: number only when that is missing.
        version = find(MSIE, userAgent);
        if (version == null) {
          version = find(TRIDENT, userAgent);
        }
        break;
      case FIREFOX:
        version = find(FIREFOX, userAgent);
        break;
      case OPERA:
        // The "version/" number is preferred; without it, the number after "opera" or "opr" is
        // used.
        version = find(OPERA_VERSION, userAgent);
        if (version == null) {
          version = find(OPERA, userAgent);
        }
        break;
      case CHROME:
        version = find(CHROME, userAgent);
        break;
      case SAFARI:
        version = find(SAFARI, userAgent);
        break;
      default:
    }
    return version == null ? "0" : version;
  }

  private static String find(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text);
    // Only the first match counts, and a pattern that matches nowhere gives null, which the caller
    // turns into "0".
    return matcher.find() ? matcher.group(1) : null;
  }

  public static UserOS getUserOS() {
    String userAgent = getUserAgent();
    if (userAgent == null) {
      return UserOS.UNKNOWN;
    }
    // Windows is tested first. iPhone and iPad headers count as MAC_OS. An Android header names
    // Linux, so it comes out as LINUX.
    if (userAgent.contains("windows")) {
      return UserOS.WINDOWS;
    }
    if (userAgent.contains("mac os") || userAgent.contains("macintosh") || userAgent.contains("iphone") || userAgent.contains("ipad")) {
      return UserOS.MAC_OS;
    }
    if (userAgent.contains("linux") || userAgent.contains("x11")) {
      return UserOS.LINUX;
    }
    return UserOS.UNKNOWN;
  }

  public static boolean isMobileBrowser() {
    String userAgent = getUserAgent();
    // No request means not mobile.
    return userAgent != null && isMobileBrowser(userAgent);
  }

  /**
   * Whether a lower-case User-Agent text names a phone or another small-screen browser.
   */
  public static boolean isMobileBrowser(String userAgent) {
    // The caller must pass lower-case text; "Android" in mixed case would match no marker.
    if (userAgent == null) {
      return false;
    }
    for (String marker : MOBILE_MARKERS) {
      if (userAgent.contains(marker)) {
        return true;
      }
    }
    return false;
  }
}
