/*
 * Converts a REST path string, registered under the "userByLogin" name, into a user entity. It
 * looks the login up inside a transient session and throws a not-found exception, which answers
 * 404, when no user has it.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns a login into the user; an unknown login answers 404.
 */
public class UserByLoginRestStringReader extends TransformerStringReader {

  public UserByLoginRestStringReader() {
    super("userByLogin");
  }

  @Override
  public Entity fromString(String str) {
    // txIsOpen is true only when no session was current before this call, so only then does this
    // method abort or commit the session it begins; an outer session is left to whoever opened it.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity user = UserImpl.findUser(str);
      if (EntityOperations.equals(user, null)) {
        throw new RESTNotFoundException("User [" + str + "] not found.");
      }
      return user;
    } catch (Throwable t) {
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      // Runtime exceptions, the not-found one included, pass through unchanged; any other
      // throwable is wrapped in a RuntimeException so it can leave a method with no throws clause.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (txIsOpen) {
        TransientStoreUtil.commit(tx);
      }
    }
  }
}
