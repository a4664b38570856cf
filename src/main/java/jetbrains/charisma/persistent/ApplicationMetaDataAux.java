/*
 * Caches two values derived from the ApplicationMetaData entity given to setInstance: the
 * restricted-mode flag and the license expiration messages. Each cache is filled on first read and
 * reset to null by its clear method, so the next getter call reads the entity again.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataAux {
  private String[] expirationMessages;
  private Boolean isRestrictedMode;
  private Entity instance;

  public void setInstance(Entity instance) {
    this.instance = instance;
  }

  /**
   * Called from ApplicationMetaDataImpl.setRestrictedMode after the stored flag has been written.
   */
  void clearRestrictedMode() {
    synchronized(this) {
      isRestrictedMode = null;
    }
  }

  public boolean isRestrictedMode() {
    if(isRestrictedMode == null) {
      synchronized(this) {
        isRestrictedMode = (Boolean) PrimitiveAssociationSemantics.get(instance, "restrictedMode", Boolean.class, null);
      }
    }

    return isRestrictedMode;
  }

    public boolean isRestEnabled() {
        // Always returns true; the entity's restEnabled property is not read here.
        return true;
    }

  public void clearExpirationMessages() {
    // Drops the cached messages only when hideLicenseExpirationWarning is false; with the warning
    // hidden, the existing cache is kept.
    if(!(Boolean) PrimitiveAssociationSemantics.get(instance, "hideLicenseExpirationWarning", Boolean.class, null)) {
      expirationMessages = null;
    }
  }

  public String[] getExpirationMessages() {
    if(expirationMessages == null) {
      synchronized(this) {
        if(expirationMessages == null) {
          // An empty message list becomes an empty array, which is non-null and so stays cached
          // until it is cleared.
          expirationMessages = (String[]) ListSequence.fromList(
            ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(instance, "ApplicationMetaData")).collectExpirationMessages(instance))
              .toGenericArray(String.class);
        }
      }
    }

    return expirationMessages;
  }

};
