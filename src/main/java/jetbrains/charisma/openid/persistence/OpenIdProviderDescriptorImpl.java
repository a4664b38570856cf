/*
 * Persistent class for "OpenIdProviderDescriptor" entities, each holding a single providerId. run
 * registers this instance under the entity type so that static code can reach it through
 * DnqUtils.getPersistentClassInstance. getOrCreate returns the first stored descriptor with a
 * given id, creating one when none exists.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "OpenIdProviderDescriptor" entities: stands in the store for a configured
 * provider, by the provider's id, so the settings can list the providers that are offered.
 */
public class OpenIdProviderDescriptorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "OpenIdProviderDescriptor";

  public OpenIdProviderDescriptorImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(int providerId, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The id is stored as an Integer property. This is the value OpenIdProvidersContainer reads
    // back to match configured providers.
    PrimitiveAssociationSemantics.set(entity, "providerId", providerId, Integer.class);
    return entity;
  }

  public static Entity getOrCreate(int providerId) {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("providerId", providerId)));
    // When no descriptor matches, a new one is made through the instance that run registered under
    // this entity type.
    if (EntityOperations.equals(result, null)) {
      result = ((OpenIdProviderDescriptorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(providerId, __ENTITY_TYPE__);
    }
    return result;
  }
}
