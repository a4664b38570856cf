package jetbrains.mps.webr.userManagement.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the credentials of an HTTP Basic authorization header.
 */
public class DecodeUtil {
  private DecodeUtil() {
  }

  /**
   * Base64 text to a UTF-8 string; malformed input gives an empty string, so no credentials match.
   */
  public static String decode(String encoded) {
    try {
      return new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }
}
