/*
 * Writes audit lines to the "security" log, each prefixed with who caused the event. The prefix is
 * the current resident's visible name with login, or "[internal]" when no resident is set. When a
 * servlet request is bound to the thread, its remote address is put in front, for example
 * "[addr][name]: project X deleted".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class SecurityLog {
  private static final Log securityLog = LogFactory.getLog("security");

  public static void info(String what) {
    Entity who = CurrentUserResidence.getResident();
    final HttpServletRequest request = BaseApplication.getRequest();
    String prefix = EntityOperations.equals(who, null) ? "[internal]: " : "[" + ((UserImpl) DnqUtils.getPersistentClassInstance(who, "User")).getVisibleNameWithLogin(who) + "]: ";
    if (request != null) {
      // Prepended, so the address comes before the user part in the final line.
      prefix = '[' + request.getRemoteAddr() + ']' + prefix;
    }
    securityLog.info(prefix + what);
  }
}
