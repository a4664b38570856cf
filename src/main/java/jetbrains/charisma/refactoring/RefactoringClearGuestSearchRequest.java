/*
 * Deletes the SearchRequest owned by the guest user, if one exists, and then records this
 * refactoring as applied in the application metadata. Only the first matching SearchRequest is
 * removed, so any further guest-owned requests stay.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringClearGuestSearchRequest extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    Entity searchRequest = QueryOperations.getFirst(QueryOperations.query(null, "SearchRequest", new LinkEqual("owner", ((UserService) ServiceLocator.getBean("userService")).getGuest())));
    if (!EntityOperations.equals(searchRequest, null)) {
      EntityOperations.remove(searchRequest);
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
