package jetbrains.mps.webr.userManagement.runtime;

/**
 * Turns a logged-in principal into the text of the "remember me" cookie and back.
 */
public interface ClientPrincipalManager {
  /**
   * Null principal gives null, which clears the cookie.
   */
  String toCookieString(Object principal);

  /**
   * Null, unknown or forged cookie text gives null.
   */
  Object fromCookieString(String cookieValue);
}
