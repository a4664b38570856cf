/*
 * Builds a user entity through UserImpl.createFakeUser and sets its login, full name and hashed
 * password to "system". Each get() call invokes createFakeUser again rather than reusing one.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

public class SystemUser {
  private SystemUser() {
  }

  public static Entity get() {
    Entity result = UserImpl.createFakeUser();
    PrimitiveAssociationSemantics.set(result, "login", "system", String.class);
    PrimitiveAssociationSemantics.setHashed(result, "password", "system");
    PrimitiveAssociationSemantics.set(result, "fullName", "system", String.class);
    return result;
  }
}
