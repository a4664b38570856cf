/*
 * Builds and checks the signed remember-me cookie text. toCookieString writes the principal's id
 * string from the type convert manager, an expiry in epoch milliseconds, and a signature over
 * both. fromCookieString splits the text at its last two colons, recomputes the signature with the
 * same key, checks the expiry and turns the id back into an entity. The key is the only state the
 * two directions share, so text signed with another key fails the check and gives null.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remembers a logged-in user in a signed cookie: "id:expiry:signature", the signature being an
 * HMAC-SHA256 over id and expiry with the secret. Without a configured secret a random one is made
 * at start, so remembered logins then last until the restart.
 */
public class ClientPrincipalManagerImpl implements ClientPrincipalManager {
  private static final Log log = LogFactory.getLog(ClientPrincipalManagerImpl.class);
  private static final String ALGORITHM = "HmacSHA256";

  private byte[] secret;
  /**
   * Fourteen days, which is 1,209,600,000 milliseconds.
   */
  private static final long MAX_AGE_MILLIS = 14L * 24 * 60 * 60 * 1000;

  public ClientPrincipalManagerImpl() {
    // A 32-byte random key, used until setSecret supplies a non-empty one.
    secret = new byte[32];
    new SecureRandom().nextBytes(secret);
  }

  public void setSecret(String secret) {
    // Null or empty text keeps the current key.
    if (secret != null && secret.length() > 0) {
      this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }
  }

  public String toCookieString(Object principal) {
    if (principal == null) {
      return null;
    }
    String id = getConverter().toString(principal);
    // For example, id "12-3" at time 1000 gives the payload "12-3:1209601000".
    String payload = id + ":" + (System.currentTimeMillis() + MAX_AGE_MILLIS);
    return payload + ":" + sign(payload);
  }

  public Object fromCookieString(String cookieValue) {
    if (cookieValue == null) {
      return null;
    }
    // Splitting from the right lets the id itself hold colons, so "a:b:5:sig" gives id "a:b" and
    // expiry "5". Text with fewer than two colons, or with the middle colon at index 0 (an empty
    // id), is rejected.
    int last = cookieValue.lastIndexOf(':');
    int middle = last > 0 ? cookieValue.lastIndexOf(':', last - 1) : -1;
    if (middle <= 0) {
      return null;
    }
    String payload = cookieValue.substring(0, last);
    byte[] expected = sign(payload).getBytes(StandardCharsets.US_ASCII);
    byte[] actual = cookieValue.substring(last + 1).getBytes(StandardCharsets.US_ASCII);
    // The signature covers id and expiry together, so changing either one fails here;
    // MessageDigest.isEqual takes the same time wherever the bytes differ.
    if (!MessageDigest.isEqual(expected, actual)) {
      log.warn("Remembered login cookie with a wrong signature is ignored");
      return null;
    }
    long expiry;
    try {
      // An expiry that passes the signature check but is not a number gives null.
      expiry = Long.parseLong(cookieValue.substring(middle + 1, last));
    } catch (NumberFormatException e) {
      return null;
    }
    if (expiry < System.currentTimeMillis()) {
      return null;
    }
    try {
      // The id is converted back with Entity as the target type.
      return getConverter().fromString(cookieValue.substring(0, middle), Entity.class.getName());
    } catch (RuntimeException e) {
      // the user may be gone since
      if (log.isDebugEnabled()) {
        log.debug("Remembered user can't be restored", e);
      }
      return null;
    }
  }

  private String sign(String payload) {
    try {
      Mac mac = Mac.getInstance(ALGORITHM);
      mac.init(new SecretKeySpec(secret, ALGORITHM));
      // URL-safe Base64 without padding contains no ':' and no characters a cookie would need to
      // quote, so the last colon always splits off the signature.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      // A missing HmacSHA256 algorithm or a rejected key surfaces as an unchecked exception.
      throw new IllegalStateException(e);
    }
  }

  private static TypeConvertManager getConverter() {
    return (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
  }
}
