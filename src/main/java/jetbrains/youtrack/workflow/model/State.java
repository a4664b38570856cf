/*
 * Abstract node of a hierarchical state machine: each state has a name, an optional enclosing
 * CompositeState, optional enter and exit actions, and transitions grouped by event.
 * findTransition looks for the first matching transition for an event in this state and then in
 * each enclosing state in turn, appending each visited state's exit action to a caller-supplied
 * list. Subclasses implement enterToState to resolve entry into a SimpleState while collecting
 * actions. Time events are keyed by machine name, state field name, state name and a period in
 * milliseconds. States compare equal by name alone.
 */
package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class State {
  private String myName;
  private CompositeState mySuperState;
  private Map<Event, List<Transition>> myTransitions;
  private Action myEnter;
  private Action myExit;

  public State(String name, CompositeState superState) {
    setName(name);
    setSuperState(superState);
    // accessOrder is false, so the map keeps events in the order they were first added rather than
    // reordering them on lookup.
    setTransitions(MapSequence.fromMap(new LinkedHashMap<Event, List<Transition>>(16, 0.75F, false)));
  }

  /**
   * This state's exit action is added before the search, so every state climbed through
   * contributes its exit. For example, a state S inside C with no match in S but a match in C
   * leaves [S.exit, C.exit] in actions. The method returns null when no state up the chain
   * matches.
   */
  protected Transition findTransition(Event event, EventContext context, List<Action> actions) {
    Transition selectedTransition = null;
    addAction(actions, getExit());

    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(event);
    for (Transition transition : ListSequence.fromList(transitions)) {
      if (transition.matches(context)) {
        selectedTransition = transition;
        break;
      }
    }

    if (selectedTransition == null && getSuperState() != null) {
      selectedTransition = getSuperState().findTransition(event, context, actions);
    }

    return selectedTransition;
  }

  protected abstract SimpleState enterToState(List<Action> actions);

  /**
   * Transitions for the same event are appended in call order, and findTransition takes the first
   * whose matches check passes, so earlier additions win.
   */
  public void addTransition(@NotNull Event event, @Nullable Guard guard, @Nullable Action action, @Nullable State target) {
    Transition transition = new Transition(event, guard, action, target);
    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(transition.getEvent());
    if (transitions == null) {
      transitions = ListSequence.fromList(new ArrayList<Transition>());
      MapSequence.fromMap(getTransitions()).put(transition.getEvent(), transitions);
    }
    ListSequence.fromList(transitions).addElement(transition);
  }

  protected void addAction(List<Action> actions, Action action) {
    if (action != null) {
      ListSequence.fromList(actions).addElement(action);
    }
  }

  public Event createEvent(String name) {
    return new Event(name);
  }

  public TimeEvent createTimeEvent(StateMachine stateMachine, Long period) {
    TimeEvent event = new TimeEvent(stateMachine.getName(),
        stateMachine.getStateField().getName(), getName(), period);
    return event;
  }

  public TimeEvent createTimeEvent(StateMachine stateMachine, Period period) {
    // The Period is converted to milliseconds starting from the current time, so its length
    // depends on now: one day is 86,400,000 ms except across a daylight-saving change in the
    // default zone.
    return createTimeEvent(stateMachine, Long.valueOf(period.toDurationFrom(new DateTime()).getMillis()));
  }

  @Override
  public boolean equals(Object state) {
    // Only names are compared; superstate, actions and transitions play no part, so two same-named
    // states in different machines are equal.
    return state instanceof State && getName().equals(((State) state).getName());
  }

  @Override
  public int hashCode() {
    return getName() == null ? 0 : getName().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  public CompositeState getSuperState() {
    return mySuperState;
  }

  private void setSuperState(CompositeState value) {
    mySuperState = value;
  }

  public Map<Event, List<Transition>> getTransitions() {
    return myTransitions;
  }

  protected void setTransitions(Map<Event, List<Transition>> value) {
    myTransitions = value;
  }

  public Action getEnter() {
    return myEnter;
  }

  public void setEnter(Action value) {
    myEnter = value;
  }

  public Action getExit() {
    return myExit;
  }

  public void setExit(Action value) {
    myExit = value;
  }
}
