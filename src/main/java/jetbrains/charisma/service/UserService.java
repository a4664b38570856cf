package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The two built-in users, root and guest, and the user search used by the user pickers.
 */
public class UserService {
  protected static Log log = LogFactory.getLog(UserService.class);
  public static final String ROOT_LOGIN = "root";
  public static final String GUEST_LOGIN = "guest";
  /**
   * Users that can be neither deleted nor renamed.
   */
  public static final String[] HOLLY_COWS = {ROOT_LOGIN, GUEST_LOGIN};
  /**
   * The role that gives root every permission.
   */
  public static final String ROOT_ROLE_NAME = "Administrator";

  public UserService() {
  }

  public Entity getRoot() {
    return findUser(ROOT_LOGIN);
  }

  public Entity getGuest() {
    return findUser(GUEST_LOGIN);
  }

  public boolean isRoot(Entity user) {
    return !EntityOperations.equals(user, null) && EntityOperations.equals(user, getRoot());
  }

  public boolean isGuest(Entity user) {
    return !EntityOperations.equals(user, null) && EntityOperations.equals(user, getGuest());
  }

  /**
   * First-time setup of the built-in users: root, and the guest banned unless enabled.
   */
  public void init(boolean enableGuest) {
    createRootIfNotExists();
    createGuestIfNotExists(!enableGuest);
    setGuestBanned(!enableGuest);
  }

  /**
   * Root, created when missing with password "root" and a role holding every permission. A user
   * count over the licence limit stops the creation with the user constructor's message. An
   * existing root is left as it is.
   */
  public Entity createRootIfNotExists() {
    Entity root = getRoot();
    if (!EntityOperations.equals(root, null)) {
      return root;
    }
    root = UserImpl.constructor(ROOT_LOGIN);
    PrimitiveAssociationSemantics.set(root, "fullName", "Root", String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", ROOT_LOGIN);
    Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", ROOT_ROLE_NAME)));
    if (EntityOperations.equals(role, null)) {
      role = RoleImpl.constructor(ROOT_ROLE_NAME);
      for (Entity permission : QueryOperations.queryGetAll("Permission")) {
        DirectedAssociationSemantics.createToMany(role, "permissions", permission);
      }
    }
    UserRoleImpl.createRoleForUser(root, role);
    if (log.isInfoEnabled()) {
      log.info("Root user created");
    }
    return root;
  }

  /**
   * Creates the guest if missing; a new guest is banned as asked.
   */
  public Entity createGuestIfNotExists(boolean banned) {
    Entity guest = getGuest();
    if (EntityOperations.equals(guest, null)) {
      guest = UserImpl.constructor(GUEST_LOGIN);
      PrimitiveAssociationSemantics.set(guest, "fullName", "Guest", String.class);
      PrimitiveAssociationSemantics.set(guest, "banned", banned, Boolean.class);
      if (log.isInfoEnabled()) {
        log.info("Guest user created");
      }
    }
    return guest;
  }

  public void setGuestBanned(boolean banned) {
    Entity guest = getGuest();
    if (!EntityOperations.equals(guest, null)) {
      ((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(guest, "User")).setBanned(banned, guest);
    }
  }

  /**
   * The guest, or null when there is none.
   */
  public Entity checkGuest() {
    return getGuest();
  }

  /**
   * Gives root the password back (creating root if needed) and lifts a ban.
   */
  public void restoreRoot(String password) {
    Entity root = createRootIfNotExists();
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    PrimitiveAssociationSemantics.set(root, "banned", false, Boolean.class);
    if (log.isInfoEnabled()) {
      log.info("Root password restored");
    }
  }

  /**
   * Sets root's email and jabber account from the settings; empty values are left alone.
   */
  public void updateRootCredentials(String email, String jabber) {
    Entity root = getRoot();
    if (EntityOperations.equals(root, null)) {
      return;
    }
    if (StringUtils.isNotEmpty(email)) {
      PrimitiveAssociationSemantics.set(root, "email", email, String.class);
    }
    if (StringUtils.isNotEmpty(jabber)) {
      PrimitiveAssociationSemantics.set(root, "jabberAccountName", jabber, String.class);
    }
  }

  /**
   * Users whose login, full name or email starts with the prefix, ignoring case, sorted by login.
   * With activeOnly, banned users and the guest are left out.
   */
  public Iterable<Entity> search(String prefix, boolean activeOnly) {
    Iterable<Entity> users = QueryOperations.queryGetAll("User");
    if (activeOnly) {
      users = UserImpl.filterBanned(users, false);
    }
    final Entity guest = activeOnly ? getGuest() : null;
    List<Entity> result = new ArrayList<Entity>();
    for (Entity u : search(users, prefix)) {
      if (!(activeOnly && EntityOperations.equals(u, guest))) {
        result.add(u);
      }
    }
    return result;
  }

  public Iterable<Entity> search(String prefix, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> filter) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity u : search(QueryOperations.queryGetAll("User"), prefix)) {
      // the filter names the users left out (a merge: the user himself, root and guest)
      Boolean excluded = filter.invoke(u);
      if (excluded == null || !excluded) {
        result.add(u);
      }
    }
    return result;
  }

  public Iterable<Entity> search(Iterable<Entity> users, String prefix) {
    String p = prefix == null ? "" : prefix.trim().toLowerCase();
    List<Entity> result = new ArrayList<Entity>();
    // no users given (a user picker with no base users): all users
    for (Entity u : users == null ? QueryOperations.queryGetAll("User") : users) {
      if (p.length() == 0 || startsWith(u, "login", p) || startsWith(u, "fullName", p) || startsWith(u, "email", p) || fullNameWordStartsWith(u, p)) {
        result.add(u);
      }
    }
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        return String.valueOf(PrimitiveAssociationSemantics.get(a, "login", String.class, "")).compareToIgnoreCase(String.valueOf(PrimitiveAssociationSemantics.get(b, "login", String.class, "")));
      }
    });
    return result;
  }

  private static boolean startsWith(Entity user, String property, String lowerPrefix) {
    String value = (String) PrimitiveAssociationSemantics.get(user, property, String.class, null);
    return value != null && value.toLowerCase().startsWith(lowerPrefix);
  }

  private static boolean fullNameWordStartsWith(Entity user, String lowerPrefix) {
    String value = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    if (value == null) {
      return false;
    }
    for (String word : value.toLowerCase().split("\\s+")) {
      if (word.startsWith(lowerPrefix)) {
        return true;
      }
    }
    return false;
  }

  public static Entity findUser(String login) {
    return UserImpl.findUser(login);
  }

  /**
   * Users whose login is the given one, or, failing that, whose email is.
   */
  public static Iterable<Entity> findUserByLoginOrEMail(String loginOrEmail) {
    Iterable<Entity> byLogin = QueryOperations.query(null, "User", new PropertyEqual("login", loginOrEmail));
    if (!QueryOperations.isEmpty(byLogin)) {
      return byLogin;
    }
    return QueryOperations.query(null, "User", new PropertyEqual("email", loginOrEmail));
  }
}
