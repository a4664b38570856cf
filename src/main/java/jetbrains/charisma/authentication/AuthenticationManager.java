/*
 * Builds the log-in result in a LoginContext. The password check may set a user, then every module
 * runs and may replace that user, and the final user is refused when banned.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Checks a log-in first against the users' own passwords (login or email with the password's
 * SHA-256), then lets each authentication module try, in ascending priority. A banned user never
 * logs in.
 */
public class AuthenticationManager implements IAuthenticationManager {
  /**
   * Configured modules; authorize sorts a copy, so this list keeps its order.
   */
  private List<IAuthenticationModule> modules = new ArrayList<IAuthenticationModule>();
  /**
   * Default form name behind getRegistrationUrl; setRegistrationTemplate can replace it.
   */
  private String registrationTemplate = "RegisterUserForm";

  public AuthenticationManager() {
  }

  public Entity authorize(LoginContext context) {
    // Without a login or a password nothing is checked and no module runs.
    if (context.getLogin() == null || context.getPassword() == null) {
      return null;
    }
    String hash = MessageDigestUtil.sha256(context.getPassword());
    // Several users can match a login or email; the first one whose stored hash matches wins.
    for (Entity user : UserService.findUserByLoginOrEMail(context.getLogin())) {
      if (hash.equals(PrimitiveAssociationSemantics.get(user, "password", String.class, null))) {
        context.setUser(user);
        break;
      }
    }
    List<IAuthenticationModule> sorted = new ArrayList<IAuthenticationModule>(modules);
    Collections.sort(sorted, new Comparator<IAuthenticationModule>() {
      public int compare(IAuthenticationModule a, IAuthenticationModule b) {
        return a.getPriority() - b.getPriority();
      }
    });
    // Every module runs even after a match, and any non-null answer replaces the current user.
    // With priorities 1 and 5 both answering, the priority 5 user is returned.
    for (IAuthenticationModule module : sorted) {
      Entity user = module.authenticate(context);
      if (!EntityOperations.equals(user, null)) {
        context.setUser(user);
      }
    }
    Entity user = context.getUser();
    // The ban check comes last, so it also applies to users found by modules.
    if (EntityOperations.equals(user, null) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
      return null;
    }
    return user;
  }

  public String getRegistrationUrl() {
    return UrlUtil.getHtmlTemplateUri(registrationTemplate, null);
  }

  public List<IAuthenticationModule> getModules() {
    return modules;
  }

  public void setModules(List<IAuthenticationModule> modules) {
    this.modules = modules;
  }

  public void setRegistrationTemplate(String registrationTemplate) {
    this.registrationTemplate = registrationTemplate;
  }
}
