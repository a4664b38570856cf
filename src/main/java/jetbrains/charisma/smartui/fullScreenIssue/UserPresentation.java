/*
 * Orders and labels users relative to the current resident user: sort returns users ordered by
 * fullName with the current user placed first when present, and name returns "You" for that user
 * and the fullName property otherwise.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

public class UserPresentation {
  private UserPresentation(){}
  public static Iterable<Entity> sort(Iterable<Entity> users) {
    Iterable<Entity> result = QueryOperations.query(users, "User", new SortByProperty(null, "fullName", true));
    if (QueryOperations.contains(users, CurrentUserResidence.getResident())) {
      // The current user is prepended to the already sorted result, which still contains them, and
      // distinct keeps them from being listed twice.
      result = QueryOperations.distinct(QueryOperations.concat(QueryOperations.singleton(CurrentUserResidence.getResident()), result));
    }
    return result;
  }

  public static String name(Entity user) {
    String name;
    // Compared with EntityOperations.equals rather than ==, so any entity instance for the same
    // user gets "You".
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      name = "You";
    } else {
      name = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    }
    return name;
  }

}
