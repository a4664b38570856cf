/*
 * After the ServiceLocator finishes initializing, registers a listener on ScheduledEvent entities.
 * Whenever one is added or updated, it calls reschedule on the scheduledEventsQueue bean, so the
 * job is queued again at the earliest stored time. Removals trigger nothing here.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class ScheduledEventsListenerServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("ScheduledEvent", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        ((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        ((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
      }
    });
  }
}
