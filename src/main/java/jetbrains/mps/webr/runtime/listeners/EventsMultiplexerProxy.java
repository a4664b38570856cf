package jetbrains.mps.webr.runtime.listeners;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

/**
 * What page components use to hear about changes of the entities of a type: it hands the
 * listeners to the store's events multiplexer (the "eventsMultiplexer" bean, or the shared one
 * when there is no such bean).
 */
public class EventsMultiplexerProxy {
  public EventsMultiplexerProxy() {
  }

  public void addListener(String entityType, IEntityListener listener) {
    getEventsMultiplexer().addListener(entityType, listener);
  }

  public void removeListener(String entityType, IEntityListener listener) {
    getEventsMultiplexer().removeListener(entityType, listener);
  }

  private static EventsMultiplexer getEventsMultiplexer() {
    EventsMultiplexer multiplexer = ServiceLocator.getOptionalBean("eventsMultiplexer");
    return multiplexer != null ? multiplexer : EventsMultiplexer.getInstance();
  }
}
