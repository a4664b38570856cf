package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.ScheduledEventsQueue;
import jetbrains.youtrack.workflow.wrappers.IssueWrapper;

/**
 * A state machine over one field of an issue (the state field): the field holds the name of a
 * simple state, and it moves only along transitions. Events come by name (handle), by time
 * (TimeEvent, through the scheduled events queue) or as a direct change of the field, which is
 * allowed only when some transition whose guard passes leads from the old state to the new one.
 */
public class StateMachine extends Rule {
  /**
   * Changes of a state field made by a machine on this thread, so that the issue listener does not
   * check them again as direct changes: {issue, field name, state name}.
   */
  private static final ThreadLocal<List<Object[]>> MADE_BY_MACHINE = new ThreadLocal<List<Object[]>>();

  private final RequiredMember stateField;
  private final Map<String, State> states = new LinkedHashMap<String, State>();
  private SimpleState initialState;

  public StateMachine(String name, String stateFieldName) {
    super(name);
    this.stateField = new RequiredMember(stateFieldName);
  }

  public RequiredMember getStateField() {
    return stateField;
  }

  public void addState(State state) {
    states.put(state.getName(), state);
  }

  public State getState(String name) {
    return (name == null ? null : states.get(name));
  }

  public SimpleState getInitialState() {
    return initialState;
  }

  public void setInitialState(SimpleState initialState) {
    this.initialState = initialState;
  }

  /**
   * The simple state the issue's field names, or null when it is empty or names no state here.
   */
  public SimpleState loadState(EventContext context) {
    return asSimpleState(getState(readStateName(context.getIssue(), context.getIssueEntity())));
  }

  /**
   * Fires the event on the issue; false when no transition of the current state (or of its super
   * states) takes it.
   */
  public boolean handle(Event event, EventContext context) {
    try {
      SimpleState current = loadState(context);
      if (current == null) {
        return false;
      }
      List<Action> exits = new ArrayList<Action>();
      Transition transition = current.findTransition(event, context, exits);
      if (transition == null) {
        return false;
      }
      fire(transition, exits, context, true);
      return true;
    } catch (RuntimeException e) {
      takeMadeByMachine(context.getIssueEntity(), null);
      throw wrapRuntimeException(e, context);
    }
  }

  /**
   * Fires the named event on the issue. An event the current state does not take is refused with a
   * WorkflowException, except a time event of a state the issue has left, which is dropped.
   */
  public void handle(String eventName, Entity issue) {
    EventContext context = new EventContext(issue);
    if (!(handle(new Event(eventName), context))) {
      if (TimeEvent.isTimeEventName(eventName)) {
        if (log.isDebugEnabled()) {
          log.debug("Time event [" + eventName + "] is out of date for " + getName());
        }
        return;
      }
      SimpleState current = loadState(context);
      throw new WorkflowException("Event '" + eventName + "' is not allowed in state '" + (current == null ? "<no state>" : current.getName()) + "' of field " + stateField.getName());
    }
  }

  public boolean canHandleEvent(EventContext context, Event event) {
    SimpleState current = loadState(context);
    return current != null && current.findTransition(event, context, new ArrayList<Action>()) != null;
  }

  /**
   * The transitions open to the issue now, by event: those of its state whose guard passes, then
   * those of its super states for other events.
   */
  public Map<Event, List<Transition>> getTransitions(EventContext context) {
    Map<Event, List<Transition>> result = new LinkedHashMap<Event, List<Transition>>();
    for (State state = loadState(context); state != null; state = state.getSuperState()) {
      for (Map.Entry<Event, List<Transition>> entry : state.getTransitions().entrySet()) {
        if (result.containsKey(entry.getKey())) {
          continue;
        }
        List<Transition> open = new ArrayList<Transition>();
        for (Transition transition : entry.getValue()) {
          if (transition.matches(context)) {
            open.add(transition);
          }
        }
        if (!(open.isEmpty())) {
          result.put(entry.getKey(), open);
        }
      }
    }
    return result;
  }

  /**
   * Puts an issue whose state field is empty into the initial state, running the enter actions
   * and planning its time events. Nothing happens when the project has no such field.
   */
  public void initialize(EventContext context) {
    if (initialState == null || !(hasStateField(context)) || readStateName(context.getIssue(), context.getIssueEntity()) != null && loadState(context) != null) {
      return;
    }
    try {
      List<Action> enters = new ArrayList<Action>();
      SimpleState target = initialState.enterToState(enters);
      setState(context, target);
      runAll(enters, context);
      planTimeEvents(context, target);
    } catch (RuntimeException e) {
      takeMadeByMachine(context.getIssueEntity(), null);
      throw wrapRuntimeException(e, context);
    }
  }

  /**
   * Checks a change of the state field made directly rather than by an event. oldIssue is the
   * issue as it was before the change, or null for a new issue. A change this machine made itself
   * passes; otherwise the first transition from the old state to the new one whose guard passes is
   * taken with its actions, and without one the change is refused with a WorkflowException. An issue
   * without a state may get any state.
   */
  public void handleFieldChange(EventContext context, Entity oldIssue) {
    if (!(hasStateField(context))) {
      return;
    }
    IssueWrapper issue = context.getIssue();
    String newName = readStateName(issue, context.getIssueEntity());
    if (takeMadeByMachine(context.getIssueEntity(), newName)) {
      return;
    }
    String oldName = (oldIssue == null ? null : readStateName(issue, oldIssue));
    if (eq(oldName, newName)) {
      return;
    }
    try {
      SimpleState newState = asSimpleState(getState(newName));
      if (newState == null) {
        throw new WorkflowException("'" + (newName == null ? "<no state>" : newName) + "' is not a state of the state machine " + getName() + " for field " + stateField.getName());
      }
      SimpleState oldState = asSimpleState(getState(oldName));
      if (oldState == null) {
        List<Action> enters = new ArrayList<Action>();
        newState.enterToState(enters);
        runAll(enters, context);
        planTimeEvents(context, newState);
        return;
      }
      for (State state = oldState; state != null; state = state.getSuperState()) {
        for (List<Transition> transitions : state.getTransitions().values()) {
          for (Transition transition : transitions) {
            if (transition.getTarget() != null && newState.equals(transition.getTarget().enterToState(new ArrayList<Action>())) && transition.matches(context)) {
              List<Action> exits = new ArrayList<Action>();
              oldState.findTransition(transition.getEvent(), context, exits);
              fire(transition, exits, context, false);
              return;
            }
          }
        }
      }
      throw new WorkflowException(stateField.getName() + " can't be changed from '" + oldName + "' to '" + newName + "': the workflow allows no such transition");
    } catch (RuntimeException e) {
      throw wrapRuntimeException(e, context);
    }
  }

  /**
   * Queues the time events of the state and its super states, each due its period from now.
   */
  public void planTimeEvents(EventContext context) {
    SimpleState current = loadState(context);
    if (current != null) {
      planTimeEvents(context, current);
    }
  }

  private void planTimeEvents(EventContext context, State state) {
    ScheduledEventsQueue queue = null;
    for (State s = state; s != null; s = s.getSuperState()) {
      for (Event event : s.getTransitions().keySet()) {
        if (event instanceof TimeEvent) {
          if (queue == null) {
            queue = (ScheduledEventsQueue) ServiceLocator.getBean("scheduledEventsQueue");
          }
          queue.add(context.getIssueEntity(), System.currentTimeMillis() + ((TimeEvent) event).getPeriod(), event.toString());
        }
      }
    }
    // Events added while a flush is under way reach no entity listener, so the queue is told here.
    if (queue != null) {
      queue.reschedule();
    }
  }

  /**
   * Runs the exit actions, the transition's action, sets the target and runs its enter actions. A
   * transition without a target runs only its own action.
   */
  private void fire(Transition transition, List<Action> exits, EventContext context, boolean setField) {
    if (transition.getTarget() == null) {
      run(transition.getAction(), context);
      return;
    }
    runAll(exits, context);
    run(transition.getAction(), context);
    List<Action> enters = new ArrayList<Action>();
    SimpleState target = transition.getTarget().enterToState(enters);
    if (setField) {
      setState(context, target);
    }
    runAll(enters, context);
    planTimeEvents(context, target);
  }

  private void runAll(List<Action> actions, EventContext context) {
    for (Action action : actions) {
      run(action, context);
    }
  }

  private static void run(Action action, EventContext context) {
    if (action != null) {
      action.run(context);
      context.applyChanges();
    }
  }

  private void setState(EventContext context, SimpleState state) {
    boolean changed = !(eq(readStateName(context.getIssue(), context.getIssueEntity()), state.getName()));
    context.getIssue().setString(stateField.getName(), state.getName());
    // A new issue's flush checks no field change, so nothing would take a record of it.
    if (!(changed) || EntityOperations.isNew(context.getIssueEntity())) {
      return;
    }
    List<Object[]> made = MADE_BY_MACHINE.get();
    if (made == null) {
      made = new ArrayList<Object[]>();
      MADE_BY_MACHINE.set(made);
    }
    made.add(new Object[]{context.getIssueEntity(), stateField.getName(), state.getName()});
  }

  private boolean takeMadeByMachine(Entity issue, String stateName) {
    List<Object[]> made = MADE_BY_MACHINE.get();
    if (made == null) {
      return false;
    }
    boolean found = false;
    for (Iterator<Object[]> it = made.iterator(); it.hasNext(); ) {
      Object[] change = it.next();
      if (EntityOperations.equals(change[0], issue) && stateField.getName().equals(change[1])) {
        found |= eq(change[2], stateName);
        it.remove();
      }
    }
    if (made.isEmpty()) {
      MADE_BY_MACHINE.remove();
    }
    return found;
  }

  private boolean hasStateField(EventContext context) {
    Entity issue = context.getIssueEntity();
    return issue != null && !(EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProjectCustomField(stateField.getName(), issue), null));
  }

  private String readStateName(IssueWrapper wrapper, Entity issueVersion) {
    return wrapper.getString(issueVersion, stateField.getName());
  }

  private static SimpleState asSimpleState(State state) {
    return (state instanceof SimpleState ? (SimpleState) state : null);
  }

  private static boolean eq(Object a, Object b) {
    return (a != null ? a.equals(b) : b == null);
  }
}
