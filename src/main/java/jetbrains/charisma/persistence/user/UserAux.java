/*
 * Keeps two guest caches for one instance. One holds temporary user profiles keyed by an int,
 * created on first request while the map is locked. The other is a single permissions map,
 * computed lazily from a guest user and cleared by invalidateGuestPermissions so the next request
 * rebuilds it.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserAux {
  private volatile Map<Entity, List<Entity>> guestPermissions;
  private final WeakHashMap<Object, Entity> guestProfiles = new WeakHashMap<Object, Entity>();

  Entity getOrCreateGuestProfile(int key) {
    Entity result;
    synchronized (guestProfiles) {
      result = guestProfiles.get(key);
      if (EntityOperations.equals(result, null)) {
        result = new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            Entity __entity__ = UserProfileImpl.constructor();
            __entity__.markAsTemporary();
            return __entity__;
          }
        }.invoke();
        guestProfiles.put(key, result);
      }
    }
    return result;
  }

  Map<Entity, List<Entity>> getOrCreateGuestPermissions(Entity guest) {
    Map<Entity, List<Entity>> result = guestPermissions;
    if (result == null) {
      synchronized (this) {
        result = guestPermissions;
        if (result == null) {
          // The map is built from whichever guest arrives first. Later calls return that same map
          // whatever their argument, until it is invalidated.
          result = guestPermissions = ((UserImpl) DnqUtils.getPersistentClassInstance(guest, "User")).getPermissionsMap(guest);
        }
      }
    }
    return result;
  }

  public void invalidateGuestPermissions() {
    synchronized (this) {
      // Takes the same lock as the lazy build, so it waits for a build in progress and then clears
      // its result.
      guestPermissions = null;
    }
  }
}
