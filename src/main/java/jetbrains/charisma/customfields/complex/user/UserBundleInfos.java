package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What both users bundle choices do to a project's user field.
 */
class UserBundleInfos {
  private UserBundleInfos() {
  }

  /**
   * Removes from the field's default users those the bundle does not hold.
   */
  static void dropDefaultsOutside(Entity field, Entity bundle) {
    Iterable<Entity> users = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle);
    List<Entity> outside = new ArrayList<Entity>();
    for (Entity u : AssociationSemantics.getToMany(field, "defaultUsers")) {
      if (!QueryOperations.contains(users, u)) {
        outside.add(u);
      }
    }
    for (Entity u : outside) {
      DirectedAssociationSemantics.removeToMany(field, "defaultUsers", u);
    }
  }
}
