/*
 * After service-locator initialisation, registers the three audit listeners with the events
 * multiplexer, keyed by the entity types whose changes they log.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class UserBundleTypeAuditListenerServiceLocatorListener extends ServiceLocatorAdapter {
    @Override
    public void onAfterInit() {
        // Registration happens in onAfterInit, so the listeners are attached only once
        // initialisation has finished.
        EventsMultiplexer.getInstance().addListener("UsersBundle", UserBundleTypeAuditListener.createUsersBundleListener());
        EventsMultiplexer.getInstance().addListener("UserCustomFieldDefaults", UserBundleTypeAuditListener.createBundleFieldDefaultsAuditListener());
        EventsMultiplexer.getInstance().addListener("UserProjectCustomField", UserBundleTypeAuditListener.createUserProjectCFListener());
    }
}
