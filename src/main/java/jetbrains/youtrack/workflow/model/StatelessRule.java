package jetbrains.youtrack.workflow.model;

/**
 * A rule run whenever an issue of an attached project changes: when its guard allows (no guard
 * always does), its action runs on the issue before the change is saved.
 */
public class StatelessRule extends Rule {
  private final Guard guard;
  private final Action action;

  public StatelessRule(String name, Guard guard, Action action) {
    super(name);
    this.guard = guard;
    this.action = action;
  }

  /**
   * The event is not looked at. True when the action ran. A failure comes out as a LogicException.
   */
  public boolean handle(Event event, EventContext context) {
    try {
      return runGuarded(guard, action, context);
    } catch (RuntimeException e) {
      throw wrapRuntimeException(e, context);
    }
  }

  /*package*/ static boolean runGuarded(Guard guard, Action action, EventContext context) {
    if (guard != null && !(guard.check(context))) {
      return false;
    }
    if (action != null) {
      action.run(context);
      context.applyChanges();
    }
    return true;
  }
}
