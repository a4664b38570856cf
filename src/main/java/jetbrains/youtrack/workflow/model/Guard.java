package jetbrains.youtrack.workflow.model;

/**
 * The condition of a rule or a transition, checked against the issue of the context.
 */
public interface Guard {
  boolean check(EventContext context);
}
