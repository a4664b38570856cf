package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.userManagement.runtime.SecurityRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The first request processor: a request for a page, an action or an event gets the logged-in
 * user, the remembered one, or the guest as its principal; without one it is sent to the log-in
 * page (the security navigator's login template).
 */
public class CharismaSecurityRequestProcessor extends SecurityRequestProcessor {

  /**
   * The guest user, or null when there is none or it is banned (guest access off).
   */
  protected Object doGetGuestPrincipal() {
    Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
    if (guest == null || Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(guest, "banned", Boolean.class, null))) {
      return null;
    }
    return guest;
  }

  /**
   * HTTP basic credentials are checked like a log-in form's.
   */
  protected Object doBasicAuthentication(String login, String password) {
    return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
  }

  /**
   * The REST API answers only while the application settings keep it enabled.
   */
  public boolean isRestAllowed(RequestUri requestUri) {
    boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = handleTransaction ? DnqUtils.beginTransientSession("isRestAllowed_0", true) : null;
    try {
      Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
      return !Boolean.FALSE.equals(PrimitiveAssociationSemantics.get(metaData, "restEnabled", Boolean.class, null));
    } finally {
      if (handleTransaction) {
        TransientStoreUtil.abort(session);
      }
    }
  }
}
