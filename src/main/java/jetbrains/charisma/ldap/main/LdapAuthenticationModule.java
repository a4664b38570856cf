/*
 * Checks a login against the LDAP server configured in the global LdapServerSettings entity and
 * maps the directory entry to a local user. authenticate binds as that user through ldapLogin and
 * reads mail and cn through getUserInfo. It then passes them to UserImportUtil.findOrCreateUser.
 * The static helpers rewrite the login, the bind name and the search filter, where "$login$" marks
 * the place for the user name. Every failure is caught and logged, so callers get either an entity
 * or null.
 */
package jetbrains.charisma.ldap.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jetbrains.charisma.authentication.IAuthenticationModule;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapAuthenticationModule implements IAuthenticationModule {
  /**
   * Used by both the bind-name template (formatDN) and the custom search filter (loginQuery), and
   * each occurrence is replaced.
   */
  public static final String LOGIN_SUBSTITUTION_PATTERN = "$login$";
  private static final String COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  /**
   * Appears only in the default filter used when no loginQuery is set, and it is not among the
   * attributes read back.
   */
  private static final String USERNAME_ATTRIBUTE = "sAMAccountName";
  private static final String EMAIL_ATTRIBUTE = "mail";
  private static final String FULLNAME_ATTRIBUTE = "cn";
  private static final String[] RETURNING_ATTRIBUTES = {EMAIL_ATTRIBUTE, FULLNAME_ATTRIBUTE};

  protected static Log log = LogFactory.getLog(LdapAuthenticationModule.class);

  public Entity authenticate(LoginContext context) {
    // When LDAP is disabled in the global settings, null is returned before any connection is
    // opened.
    if (!((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(),
        "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL.get())) {
      return null;
    }

    Entity result = null;
    String login = null;

    DirContext ldapContext = null;
    try {
      // Runs only when the context has no user yet; otherwise result stays null.
      if (EntityOperations.equals(context.getUser(), null)) {
        login = context.getLogin();
        String notHashedPassword = context.getPassword();
        String userName = removeLoginPrefix(login);

        String url = PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "url", String.class, null);
        // An empty URL skips LDAP and leaves result null.
        if (StringUtils.isNotEmpty(url)) {
          ldapContext = ldapLogin(url, PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "formatDN", String.class, null), login, notHashedPassword);
          String loginQuery = PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "loginQuery", String.class, null);
          UserInfo info = getUserInfo(ldapContext, loginQuery, userName);

          result = UserImportUtil.findOrCreateUser(userName, info.emails(),
              info.fullName(), QueryOperations.queryGetAll("LdapUserData"), LdapServerSettingsImpl.USER_DATA_CREATOR, true);

          Long lastLoggedIn = PrimitiveAssociationSemantics.get(result, "lastLoggenIn", null);
          // When the value read above is null or 0, the plain password given at login is passed to
          // updatePassword on the local user.
          if ((lastLoggedIn == null) || (lastLoggedIn == 0L)) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).updatePassword(notHashedPassword, result);
          }
        }
      }
    } catch (AuthenticationException e) {
      // A bind with wrong credentials ends up here. It is logged only at debug level, and result
      // stays null.
      if (log.isDebugEnabled()) {
        log.debug("Failed to login user '" + login + "' due to authentication error", e);
      }
    } catch (Throwable t) {
      // All other failures land here, including the validation exceptions from ldapLogin and the
      // "No user found" error from getUserInfo. If the failure comes after findOrCreateUser has
      // returned, result is already set and that entity is still returned.
      if (log.isErrorEnabled()) {
        log.error("LDAP Authentication exception.", t);
      }
    } finally {
      // The context is closed on every path. Errors from close are swallowed so they cannot
      // replace the result.
      if (ldapContext != null) {
        try {
          ldapContext.close();
        } catch (Exception ignored) {
        }
      }
    }

    return result;
  }

  public int getPriority() {
    return 1;
  }

  public static DirContext ldapLogin(String url, String formatDN, String login, String notHashedPassword) throws AuthenticationException, NamingException {
    if (StringUtils.isEmpty(url)) {
      // The three required values share this pattern. The exception is tied to the settings entity
      // only when that entity has not been removed.
      throw EntityOperations.isRemoved(LdapServerSettingsImpl.GLOBAL.get()) ?
          new ConstraintsValidationException(new UserConstraintValidationException("LDAP server URL is required!")) :
          new ConstraintsValidationException(new UserConstraintValidationException("LDAP server URL is required!", (TransientEntity) LdapServerSettingsImpl.GLOBAL.get()));
    }
    if (StringUtils.isEmpty(login)) {
      throw EntityOperations.isRemoved(LdapServerSettingsImpl.GLOBAL.get()) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Login is required!")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Login is required!", (TransientEntity) LdapServerSettingsImpl.GLOBAL.get()));
    }
    if (StringUtils.isEmpty(notHashedPassword)) {
      throw EntityOperations.isRemoved(LdapServerSettingsImpl.GLOBAL.get()) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Password is required!")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Password is required!", (TransientEntity) LdapServerSettingsImpl.GLOBAL.get()));
    }


    Hashtable<String, String> env = new Hashtable<String, String>();

    env.put(Context.INITIAL_CONTEXT_FACTORY, COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY);
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");

    // With formatDN "uid=$login$,ou=people" and login "user1", the principal is
    // "uid=user1,ou=people". Constructing the InitialDirContext performs the simple bind, so bad
    // credentials throw AuthenticationException there.
    env.put(Context.SECURITY_PRINCIPAL, transfomLogin(formatDN, login));
    env.put(Context.SECURITY_CREDENTIALS, notHashedPassword);

    return new InitialDirContext(env);
  }

  public static UserInfo getUserInfo(DirContext ldapContext, String loginQuery, String login) throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(RETURNING_ATTRIBUTES);
    List<String> emails = null;
    StringBuilder name = null;
    try {
      NamingEnumeration<SearchResult> answer;
      if (StringUtils.isEmpty(loginQuery)) {
        // JNDI fills in {0} and {1} and escapes the arguments, giving "(sAMAccountName=user1)" for
        // "user1".
        answer = ldapContext.search("", "({0}={1})", new String[]{USERNAME_ATTRIBUTE, login}, controls);
      } else {
        // A custom query gets the escaped login. For example, "(uid=$login$)" with "a*b" becomes
        // "(uid=a\2ab)", so the asterisk is matched literally.
        answer = ldapContext.search("", loginQuery.replace(LOGIN_SUBSTITUTION_PATTERN, escapeFilterValue(login)), controls);
      }
      if (!answer.hasMore()) {
        // This rebuilt query text is used only in the exception message, which reaches the
        // Throwable handler in authenticate.
        String query = StringUtils.isEmpty(loginQuery) ? "(" + USERNAME_ATTRIBUTE + "=" + login + ")" : loginQuery.replace(LOGIN_SUBSTITUTION_PATTERN, login);
        throw new RuntimeException("No user found by query [" + query + "]. Skip authentication.");
      }
      // Every matching entry contributes: mail values are collected in order, and cn values are
      // joined with ", ", so "A" and "B" give "A, B". Either value stays null if no entry has that
      // attribute.
      while (answer.hasMore()) {
        SearchResult sr = answer.next();

        Attributes attrs = sr.getAttributes();
        Attribute email = attrs.get(EMAIL_ATTRIBUTE);
        if (email != null) {
          NamingEnumeration<String> all = (NamingEnumeration<String>) email.getAll();
          while (all.hasMore()) {
            String elementToAdd = all.next();
            if (emails == null) {
              emails = ListSequence.fromListAndArray(new ArrayList<String>(), elementToAdd);
            } else {
              ListSequence.fromList(emails).addElement(elementToAdd);
            }
          }
        }

        Attribute fullName = attrs.get(FULLNAME_ATTRIBUTE);
        if (fullName != null) {
          NamingEnumeration<String> all = (NamingEnumeration<String>) fullName.getAll();
          while (all.hasMore()) {
            String elementToAdd = all.next();
            if (name == null) {
              name = new StringBuilder(elementToAdd);
            } else {
              name.append(", ").append(elementToAdd);
            }
          }
        }
      }
    } catch (PartialResultException e) {
      // This ends the loop early, and whatever was collected before it is still returned.
      if (log.isWarnEnabled()) {
        log.warn("Ignore partial result exception.", e);
      }
    }
    return new UserInfo(emails, name == null ? null : name.toString());
  }

  // Escapes LDAP filter special characters (RFC 4515) so the login is matched literally
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    // The value is escaped in one pass per character, so the backslashes added here are never
    // escaped again. For example, "a(b)" becomes "a\28b\29".
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static String transfomLogin(String formatDN, String login) {
    // String.replace substitutes every "$login$". With no formatDN, the login itself is the bind
    // principal.
    return StringUtils.isEmpty(formatDN) ? login : formatDN.replace(LOGIN_SUBSTITUTION_PATTERN, login);
  }

  public static String removeLoginPrefix(String login) {
    int indexOfSlash = login.indexOf('\\');
    return indexOfSlash >= 0 ? StringUtils.substring(login, indexOfSlash + 1) : login;
  }
}
