package jetbrains.youtrack.workflow.model;

/**
 * What a rule, a transition or a state's enter or exit does to the issue of the context.
 */
public interface Action {
  void run(EventContext context);
}
