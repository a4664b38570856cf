/*
 * Holds the configured OpenID 1 and OpenID 2 provider lists. For each, it caches the sub-list
 * whose ids match the providerId of a descriptor in the global settings' "enabledDescriptors".
 * Each cache is filled on first read and replaced whole by the matching updateEnabled call.
 * Because the fields are volatile and the list is swapped rather than changed, readers see either
 * the old list or the new one.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.Entity;

/**
 * The "openIdProvidersContainer" bean: the configured OpenID 1 and OpenID 2 providers, and those
 * of them the settings offer. The offered lists are read from the settings on first use and again
 * after each updateEnabled call.
 */
public class OpenIdProvidersContainer {
  private List<OpenIdProvider> providers_v1 = new ArrayList<OpenIdProvider>();
  private List<OpenIdProvider> providers_v2 = new ArrayList<OpenIdProvider>();
  /**
   * Null means not computed yet. The getters fill it on first use.
   */
  private volatile List<OpenIdProvider> enabled_v1;
  private volatile List<OpenIdProvider> enabled_v2;

  public OpenIdProvidersContainer() {
  }

  public List<OpenIdProvider> get_v1() {
    return providers_v1;
  }

  /**
   * Does not refresh the cached enabled list. Call updateEnabled_v1 afterwards for the change to
   * show there.
   */
  public void setProviders_v1(List<OpenIdProvider> providers) {
    this.providers_v1 = providers;
  }

  public List<OpenIdProvider> get_v2() {
    return providers_v2;
  }

  public void setProviders_v2(List<OpenIdProvider> providers) {
    this.providers_v2 = providers;
  }

  public Iterable<OpenIdProvider> getEnabled_v1() {
    if (enabled_v1 == null) {
      updateEnabled_v1();
    }
    return enabled_v1;
  }

  public Iterable<OpenIdProvider> getEnabled_v2() {
    if (enabled_v2 == null) {
      updateEnabled_v2();
    }
    return enabled_v2;
  }

  public void updateEnabled_v1() {
    enabled_v1 = enabled(providers_v1);
  }

  public void updateEnabled_v2() {
    enabled_v2 = enabled(providers_v2);
  }

  /**
   * Keeps the configured order and ignores descriptor ids with no configured provider. For
   * example, providers 1, 2 and 3 with descriptors for 3 and 7 give just provider 3.
   */
  private static List<OpenIdProvider> enabled(List<OpenIdProvider> providers) {
    Set<Integer> ids = new HashSet<Integer>();
    for (Entity descriptor : AssociationSemantics.getToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors")) {
      // A descriptor without a providerId reads as -1.
      ids.add((Integer) PrimitiveAssociationSemantics.get(descriptor, "providerId", Integer.class, -1));
    }
    List<OpenIdProvider> result = new ArrayList<OpenIdProvider>();
    for (OpenIdProvider provider : providers) {
      if (ids.contains(provider.getId())) {
        result.add(provider);
      }
    }
    return result;
  }
}
