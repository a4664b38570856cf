package jetbrains.mps.webr.runtime.util;

/**
 * The browser family a request comes from (UserAgentUtil).
 */
public enum UserBrowser {
  INTERNET_EXPLORER,
  FIREFOX,
  OPERA,
  CHROME,
  SAFARI,
  UNKNOWN
}
