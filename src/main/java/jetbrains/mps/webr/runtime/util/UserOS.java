package jetbrains.mps.webr.runtime.util;

/**
 * The operating system a request comes from (UserAgentUtil). Names of Apple systems start with
 * "MAC".
 */
public enum UserOS {
  WINDOWS,
  MAC_OS,
  LINUX,
  UNKNOWN
}
