package jetbrains.youtrack.workflow.model;

import java.util.List;

/**
 * A state grouping substates; its transitions apply to all of them. Entering it enters its initial
 * substate.
 */
public class CompositeState extends State {
  private State initial;

  public CompositeState(String name, CompositeState superState) {
    super(name, superState);
  }

  public State getInitial() {
    return initial;
  }

  public void setInitial(State initial) {
    this.initial = initial;
  }

  protected SimpleState enterToState(List<Action> actions) {
    if (initial == null) {
      throw new IllegalStateException("Composite state " + getName() + " has no initial state");
    }
    addAction(actions, getEnter());
    return initial.enterToState(actions);
  }
}
