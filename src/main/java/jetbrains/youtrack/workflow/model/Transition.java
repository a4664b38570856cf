package jetbrains.youtrack.workflow.model;

/**
 * A transition of a state on an event: it is taken when its guard allows it (no guard always
 * does), runs its action and leads to its target; a null target keeps the current state.
 */
public class Transition {
  private final Event event;
  private final Guard guard;
  private final Action action;
  private final State target;

  public Transition(Event event, Guard guard, Action action, State target) {
    this.event = event;
    this.guard = guard;
    this.action = action;
    this.target = target;
  }

  public boolean matches(EventContext context) {
    return guard == null || guard.check(context);
  }

  public Event getEvent() {
    return event;
  }

  public Guard getGuard() {
    return guard;
  }

  public Action getAction() {
    return action;
  }

  public State getTarget() {
    return target;
  }
}
