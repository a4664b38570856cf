/*
 * Records the User-Agent header and remote address of the current request for the logged-in
 * resident through UserAgentImpl.addUserAgent, inside a transient store session. It commits or
 * aborts that session only when no session was current beforehand; when one already was, ending it
 * is left to whoever opened it.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

/**
 * The security navigator's on-login action: keeps the user agent of the request that logs a user
 * in, for Statistics' "Browsers Usage".
 */
public class UserAgentOnLogin implements Runnable {
  public void run() {
    HttpServletRequest request = BaseApplication.getRequest();
    // Without a request or without a User-Agent header there is nothing to record, so no session
    // is begun.
    if (request == null || request.getHeader("User-Agent") == null) {
      return;
    }
    // This is checked before beginning the session, so that only a session begun here is committed
    // or aborted here.
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("addUserAgent");
    try {
      UserAgentImpl.addUserAgent(request.getHeader("User-Agent"), request.getRemoteAddr(), CurrentUserResidence.getResident());
    } catch (RuntimeException e) {
      // A failure aborts a session begun here and is then rethrown, so the login code still sees
      // the original exception.
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      throw e;
    }
    if (newSession) {
      TransientStoreUtil.commit(session);
    }
  }
}
