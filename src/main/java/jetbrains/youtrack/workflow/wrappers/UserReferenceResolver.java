/*
 * Resolves a user reference by treating its value as a login and looking it up with
 * UserImpl.findUser. A null reference resolves to null without a lookup.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;

public class UserReferenceResolver implements EnumReferenceResolver<Entity> {

  public String getTypeName() {
    return "User";
  }

  public Entity resolve(EnumReference enumReference) {
    if (enumReference == null) {
      return null;
    }
    String login = enumReference.getValue();
    return UserImpl.findUser(login);
  }
}
