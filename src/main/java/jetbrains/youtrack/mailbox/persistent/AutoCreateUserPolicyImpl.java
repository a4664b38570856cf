/*
 * Resolves a mail sender to a user by email and creates a new account when no user matches. The
 * new user gets a generated password, a login made unique from the part of the email before '@',
 * the email, the hashed password and, if a name was given, a full name. This work runs in its own
 * transient session, and the caller's current session is suspended around it. The new user and the
 * plain password are returned together, so the password can be sent to the new account's owner.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class AutoCreateUserPolicyImpl extends FindUserPolicyImpl {
  private static String __ENTITY_TYPE__ = "AutoCreateUserPolicy";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity newInstance = super._constructor(entityType);
    return newInstance;
  }

  @Override
  public Tuples._2<Entity, String> resolveUnknownUser(String name, String email, Entity entity) {
    // The password is generated before any session work because the plain value must be returned
    // after only its hash is stored on the user.
    String password = PasswordGenerator.generate();
    TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
    // Any session the caller already has open is suspended, so the user is created and committed
    // in a session of its own. It is then resumed in the outer finally.
    if(superSession != null) {
      TransientStoreUtil.suspend(superSession);
    }
    Entity user;
    try {
      TransientStoreSession session = DnqUtils.beginTransientSession("resolveUnknownUser_0", false);
      try {
        user = UserImpl.constructor(getUniqueLogin(email, entity));
        PrimitiveAssociationSemantics.set(user, "email", email, String.class);
        PrimitiveAssociationSemantics.setHashed(user, "password", password);
        if(StringUtils.isNotEmpty(name)) {
          PrimitiveAssociationSemantics.set(user, "fullName", name, String.class);
        }
      } catch (Throwable t) {
        TransientStoreUtil.abort(t, session);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(session);
      }
    } finally {
      // Resumption sits in a finally block, so the caller's session is restored whether or not the
      // user was created.
      if(superSession != null) {
        DnqUtils.resumeTransientSession(superSession);
      }
    }
    return MultiTuple.from(user, password);
  }

  private String getUniqueLogin(String email, Entity entity) {
    // The login is the email's part before '@', and digits are appended until findUser returns
    // nothing. For example, with the base "jsmith" already taken and "jsmith1" free, the loop
    // tries "jsmith1" and stops. For an email with no '@', indexOf gives -1, which
    // StringUtils.substring counts from the end, so the last character is dropped.
    String login = StringUtils.substring(email, 0, email.indexOf('@'));
    String result = login;
    int i = 0;
    while(!EntityOperations.equals(UserImpl.findUser(result), null)) {
      result = login + ++i;
    }
    return result;
  }

  public static Entity constructor() {
    return ((AutoCreateUserPolicyImpl)DnqUtils.getPersistentClassInstance(null, AutoCreateUserPolicyImpl.__ENTITY_TYPE__))._constructor(AutoCreateUserPolicyImpl.__ENTITY_TYPE__);
  }
}
