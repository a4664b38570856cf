package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.youtrack.workflow.wrappers.EnumReference;

import org.joda.time.Period;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * Compiles the JavaScript of a workflow rule (Rhino, interpreted) into a Rule. The script's last
 * expression must be the rule, made with one of these global functions:
 * <pre>
 * rule(name, guard, action)                    // runs on every change of an issue
 * scheduledRule(name, cron, guard, action)     // runs on each issue of the attached projects on a
 *                                              // Quartz cron expression, e.g. "0 0 9 * * ?"
 * stateMachine(name, fieldName, {
 *   initial: "Open",
 *   states: {
 *     "Open":     { on: { "fix": "Fixed", "start": {target: "In Progress", guard: g, action: a} },
 *                   after: [{period: "P2D", target: "Overdue"}], enter: a, exit: a },
 *     "Resolved": { initial: "Fixed", states: { "Fixed": {}, "Duplicate": {} },
 *                   on: { "reopen": "Open" } },
 *     ...
 *   }
 * })
 * </pre>
 * A guard is function(issue, context) returning true to let the rule or transition go ahead, an
 * action is function(issue, context); both may be null. issue is an IssueWrapper: get(field),
 * set(field, value), isChanged(field), becomes(field, value), getOldValue(field), added(field),
 * removed(field), invoke(method, args...). An "on" value is a target state name, null (stay), an
 * object {target, guard, action} or an array of them, tried in order; an "after" period is
 * milliseconds or an ISO period. Further globals: ref(text) names an entity by its text (a bundle
 * value, a login, an issue id) for set; fail(message) refuses the change with that message;
 * required(issue, field, message) refuses it when the field is empty. A thrown string refuses the
 * change too.
 */
public class RhinoRuleLoader {
  private static final String PRELUDE = "" +
      "function __opt(x) { return x === undefined ? null : x; }\n" +
      "function rule(name, guard, action) { return __workflow.rule(name, __opt(guard), __opt(action)); }\n" +
      "function scheduledRule(name, cron, guard, action) { return __workflow.scheduledRule(name, cron, __opt(guard), __opt(action)); }\n" +
      "function stateMachine(name, field, spec) { return __workflow.stateMachine(name, field, spec); }\n" +
      "function ref(text) { return __workflow.ref(text == null ? null : String(text)); }\n" +
      "function fail(message) { __workflow.fail(String(message)); }\n" +
      "function required(issue, field, message) { if (issue.get(field) == null) __workflow.required(field, message == null ? null : String(message)); }\n";

  private final ContextFactory contextFactory = new ContextFactory() {
    @Override
    protected Context makeContext() {
      Context cx = super.makeContext();
      cx.setOptimizationLevel(-1);
      cx.setLanguageVersion(Context.VERSION_1_8);
      WrapFactory wrapFactory = new WrapFactory();
      // Strings, numbers and booleans from Java come into scripts as script values.
      wrapFactory.setJavaPrimitiveWrap(false);
      cx.setWrapFactory(wrapFactory);
      return cx;
    }
  };
  private ScriptableObject sharedScope;

  public RhinoRuleLoader() {
  }

  /**
   * Runs the script in a scope of its own and returns the rule it ends with; null when it ends
   * with nothing. fqName only names the script in error messages.
   */
  public Rule load(final String script, final String fqName) {
    return contextFactory.call(cx -> {
      Scriptable scope = cx.newObject(getSharedScope(cx));
      scope.setPrototype(getSharedScope(cx));
      scope.setParentScope(null);
      Object result = cx.evaluateString(scope, script, (fqName == null ? "rule" : fqName), 1, null);
      if (result instanceof Wrapper) {
        result = ((Wrapper) result).unwrap();
      }
      if (result == null || result instanceof Undefined) {
        return null;
      }
      if (!(result instanceof Rule)) {
        throw new IllegalArgumentException("Script of rule [" + fqName + "] ends with " + Context.toString(result) + " instead of a rule");
      }
      return (Rule) result;
    });
  }

  private synchronized ScriptableObject getSharedScope(Context cx) {
    if (sharedScope == null) {
      ScriptableObject scope = cx.initStandardObjects();
      ScriptableObject.putProperty(scope, "__workflow", Context.javaToJS(new Api(), scope));
      cx.evaluateString(scope, PRELUDE, "workflow", 1, null);
      scope.sealObject();
      sharedScope = scope;
    }
    return sharedScope;
  }

  /**
   * Calls a script function with the issue and the context, turning script failures into Java
   * ones: a Java exception thrown through the script comes out as it was, a thrown script value as
   * a WorkflowException with its text.
   */
  private Object call(final Function function, final EventContext context) {
    return contextFactory.call(cx -> {
      Scriptable scope = ScriptableObject.getTopLevelScope(function);
      Object[] args = {Context.javaToJS(context.getIssue(), scope), Context.javaToJS(context, scope)};
      try {
        return function.call(cx, scope, scope, args);
      } catch (WrappedException e) {
        Throwable t = e.getWrappedException();
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } catch (JavaScriptException e) {
        Object value = e.getValue();
        if (value instanceof Wrapper && ((Wrapper) value).unwrap() instanceof RuntimeException) {
          throw (RuntimeException) ((Wrapper) value).unwrap();
        }
        throw new WorkflowException(Context.toString(value));
      }
    });
  }

  private Guard toGuard(final Object function, String what) {
    if (isNone(function)) {
      return null;
    }
    if (!(function instanceof Function)) {
      throw new IllegalArgumentException("The guard of " + what + " is not a function");
    }
    return new Guard() {
      public boolean check(EventContext context) {
        return Context.toBoolean(call((Function) function, context));
      }
    };
  }

  private Action toAction(final Object function, String what) {
    if (isNone(function)) {
      return null;
    }
    if (!(function instanceof Function)) {
      throw new IllegalArgumentException("The action of " + what + " is not a function");
    }
    return new Action() {
      public void run(EventContext context) {
        call((Function) function, context);
      }
    };
  }

  private static boolean isNone(Object value) {
    return value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND;
  }

  private static Object get(Object object, String name) {
    return (object instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) object, name) : Scriptable.NOT_FOUND);
  }

  private static String string(Object value) {
    return (isNone(value) ? null : Context.toString(value));
  }

  /**
   * The functions scripts reach through the global __workflow.
   */
  public class Api {
    public Rule rule(String name, Object guard, Object action) {
      return new StatelessRule(name, toGuard(guard, "rule " + name), toAction(action, "rule " + name));
    }

    public Rule scheduledRule(String name, String cron, Object guard, Object action) {
      return new StatelessOnScheduleRule(name, cron, toGuard(guard, "rule " + name), toAction(action, "rule " + name));
    }

    public EnumReference ref(String text) {
      return new EnumReference(text);
    }

    public void fail(String message) {
      throw new WorkflowException(message);
    }

    public void required(String field, String message) {
      throw (message == null ? new FieldRequiredException(field) : new FieldRequiredException(field, message));
    }

    public Rule stateMachine(String name, String field, Object spec) {
      StateMachine machine = new StateMachine(name, field);
      Map<State, Object> specs = new LinkedHashMap<State, Object>();
      addStates(machine, get(spec, "states"), null, specs);
      if (specs.isEmpty()) {
        throw new IllegalArgumentException("State machine " + name + " has no states");
      }
      String initial = string(get(spec, "initial"));
      State initialState = (initial == null ? specs.keySet().iterator().next() : stateNamed(machine, initial));
      while (initialState instanceof CompositeState) {
        initialState = ((CompositeState) initialState).getInitial();
      }
      machine.setInitialState((SimpleState) initialState);
      for (Map.Entry<State, Object> entry : specs.entrySet()) {
        addTransitions(machine, entry.getKey(), entry.getValue());
      }
      return machine;
    }

    private void addStates(StateMachine machine, Object statesSpec, CompositeState superState, Map<State, Object> specs) {
      if (!(statesSpec instanceof Scriptable)) {
        return;
      }
      Scriptable states = (Scriptable) statesSpec;
      for (Object id : states.getIds()) {
        String stateName = String.valueOf(id);
        Object stateSpec = get(states, stateName);
        Object subStates = get(stateSpec, "states");
        State state;
        if (subStates instanceof Scriptable) {
          CompositeState composite = new CompositeState(stateName, superState);
          state = composite;
          machine.addState(state);
          specs.put(state, stateSpec);
          Map<State, Object> children = new LinkedHashMap<State, Object>();
          addStates(machine, subStates, composite, children);
          if (children.isEmpty()) {
            throw new IllegalArgumentException("State " + stateName + " of " + machine.getName() + " has no substates");
          }
          String initial = string(get(stateSpec, "initial"));
          composite.setInitial(initial == null ? children.keySet().iterator().next() : stateNamed(machine, initial));
          specs.putAll(children);
        } else {
          state = new SimpleState(stateName, superState);
          machine.addState(state);
          specs.put(state, stateSpec);
        }
        state.setEnter(toAction(get(stateSpec, "enter"), "state " + stateName));
        state.setExit(toAction(get(stateSpec, "exit"), "state " + stateName));
      }
    }

    private void addTransitions(StateMachine machine, State state, Object stateSpec) {
      Object on = get(stateSpec, "on");
      if (on instanceof Scriptable) {
        for (Object id : ((Scriptable) on).getIds()) {
          String eventName = String.valueOf(id);
          for (Object transition : asList(get(on, eventName))) {
            addTransition(machine, state, state.createEvent(eventName), transition);
          }
        }
      }
      for (Object timed : asList(get(stateSpec, "after"))) {
        Object period = get(timed, "period");
        if (isNone(period)) {
          throw new IllegalArgumentException("A time transition of state " + state.getName() + " has no period");
        }
        Event event = (period instanceof Number ? state.createTimeEvent(machine, Long.valueOf(((Number) period).longValue())) : state.createTimeEvent(machine, Period.parse(string(period))));
        addTransition(machine, state, event, timed);
      }
    }

    private void addTransition(StateMachine machine, State state, Event event, Object spec) {
      String what = "transition " + state.getName() + "." + event.getName();
      if (spec instanceof Scriptable && !(spec instanceof Function)) {
        String target = string(get(spec, "target"));
        state.addTransition(event, toGuard(get(spec, "guard"), what), toAction(get(spec, "action"), what), (target == null ? null : stateNamed(machine, target)));
      } else {
        String target = string(spec);
        state.addTransition(event, null, null, (target == null ? null : stateNamed(machine, target)));
      }
    }

    private List<Object> asList(Object value) {
      List<Object> result = new ArrayList<Object>();
      if (value instanceof NativeArray) {
        for (Object item : ((NativeArray) value).toArray()) {
          result.add(item);
        }
      } else if (value != Scriptable.NOT_FOUND && !(value instanceof Undefined)) {
        result.add(value);
      }
      return result;
    }

    private State stateNamed(StateMachine machine, String stateName) {
      State state = machine.getState(stateName);
      if (state == null) {
        throw new IllegalArgumentException("State machine " + machine.getName() + " has no state " + stateName);
      }
      return state;
    }
  }
}
