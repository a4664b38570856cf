/*
 * Registers the three BundleTypeAuditListener listeners with EventsMultiplexer after
 * service-locator initialisation, each under the entity type name it audits.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class BundleTypeAuditListenerServiceLocatorListener extends ServiceLocatorAdapter {
  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("BundleProjectCustomField", BundleTypeAuditListener.createFieldProjectCFListener());
    EventsMultiplexer.getInstance().addListener("FieldBundle", BundleTypeAuditListener.createFieldBundleListener());
    EventsMultiplexer.getInstance().addListener("BundleCustomFieldDefaults", BundleTypeAuditListener.createBundleFieldDefaultsAuditListener());
  }
}
