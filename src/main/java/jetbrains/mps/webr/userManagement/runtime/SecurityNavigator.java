package jetbrains.mps.webr.userManagement.runtime;

import webr.framework.runtime.response.ResponseAction;

public interface SecurityNavigator {

  // Denotes that the user does not have required permissions and should login
  ResponseAction getRedirectToLoginAction();

  // Provides response action when login succeeded, will do redirect to previously requested page or default page
  ResponseAction getLoginResponseAction(Object userPrincipal, boolean remember);

  // Logs out and saves the given URL as the requested one
  void logout(String appURI);

  // does login action, should be invoked on successful login
  boolean doOnLoginAction();

  /**
   * Records the already authenticated principal on the server, and on the client only when
   * remember is true.
   */
  void login(Object userPrincipal, boolean remember);

  String getLoginTemplate();

  String getAfterLoginUrl();

  /**
   * Stores the URL to return to after the next login.
   */
  void saveRequestedUrl(String uri);
}
