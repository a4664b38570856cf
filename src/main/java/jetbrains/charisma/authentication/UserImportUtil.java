package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the user an outside account belongs to, or makes one: first by the account's user data
 * (its outside login), then by email, else a new user, linked to the account through the user data
 * creator.
 */
public class UserImportUtil {
  private UserImportUtil() {
  }

  public static Entity findOrCreateUser(String login, String email, String fullName, Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> userDataCreator, boolean selfRegistration) {
    List<String> emails = new ArrayList<String>();
    if (StringUtils.isNotEmpty(email)) {
      emails.add(email);
    }
    return findOrCreateUser(login, emails, fullName, userDatas, userDataCreator, selfRegistration);
  }

  public static Entity findOrCreateUser(String login, Iterable<String> emails, String fullName, Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> userDataCreator, boolean selfRegistration) {
    return findOrCreateUserFiltered(userDatas, emails, login, fullName, userDataCreator, selfRegistration);
  }

  /**
   * @param userDatas        the accounts of this kind already linked; null to skip that look-up
   * @param selfRegistration the person registers by logging in, so a new user needs registration
   *                         to be open and a free licence seat
   */
  public static Entity findOrCreateUserFiltered(Iterable<Entity> userDatas, Iterable<String> emails, String login, String fullName, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> userDataCreator, boolean selfRegistration) {
    if (userDatas != null && login != null) {
      Entity userData = QueryOperations.getFirst(QueryOperations.query(userDatas, "BaseUserData", new PropertyEqual("login", login)));
      if (!EntityOperations.equals(userData, null) && !EntityOperations.equals(AssociationSemantics.getToOne(userData, "user"), null)) {
        return AssociationSemantics.getToOne(userData, "user");
      }
    }
    if (emails != null) {
      for (String email : emails) {
        if (StringUtils.isEmpty(email)) {
          continue;
        }
        Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", email)));
        if (!EntityOperations.equals(user, null)) {
          userDataCreator.invoke(login, user);
          return user;
        }
      }
    }
    if (selfRegistration && !UserImpl.canBeCreated()) {
      throw new NoUserRegistrationAllowedException("New users can't register now. Ask an administrator to create your account.");
    }
    Entity user = UserImpl.constructor(uniqueLogin(login));
    PrimitiveAssociationSemantics.set(user, "fullName", StringUtils.isNotEmpty(fullName) ? fullName : login, String.class);
    if (emails != null) {
      for (String email : emails) {
        if (StringUtils.isNotEmpty(email)) {
          PrimitiveAssociationSemantics.set(user, "email", email, String.class);
          break;
        }
      }
    }
    userDataCreator.invoke(login, user);
    return user;
  }

  /**
   * The login without spaces, with a number added when it is taken ("jdoe", "jdoe1", ...).
   */
  private static String uniqueLogin(String login) {
    String base = StringUtils.isEmpty(login) ? "user" : login.trim().replace(' ', '_');
    String candidate = base;
    int n = 1;
    while (!EntityOperations.equals(UserImpl.findUser(candidate), null)) {
      candidate = base + n++;
    }
    return candidate;
  }
}
