/*
 * Gives the behaviour of persisted workflow rule entities: it checks and loads a rule's script,
 * reports what kind of rule it is, links rules to projects and finds state machines. One instance
 * is registered for the entity type by run, and the static constructors and most instance methods
 * reach it through DnqUtils instead of calling this directly. A rule's script is checked when it
 * is flushed, and its name is set from the loaded rule. Loaded rules and the per-project state
 * machine map come from the loadedRulesLocal bean.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.RhinoRuleLoader;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.model.StatelessRule;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowRuleImpl extends BasePersistentClassImpl {

  /**
   * The entity type name, used when this instance is registered and looked up, and when entities
   * are created.
   */
  private static String __ENTITY_TYPE__ = "WorkflowRule";

  protected static Log log = LogFactory.getLog(WorkflowRuleImpl.class);



  public void run() {

    // Registers this object as the shared instance that the static constructor methods fetch by
    // the same type name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

  }

  protected Entity _constructor(String rulename, String _entityType_) {

    Entity e = super._constructor(_entityType_);

    // This name lasts only until the first flush, because executeBeforeFlushTrigger replaces it
    // with the loaded rule's name.
    PrimitiveAssociationSemantics.set(e, "name", rulename, String.class);

    return e;

  }

  protected Entity _constructor(String _entityType_) {

    Entity e = super._constructor(_entityType_);

    return e;

  }

  public void destructor(Entity e) {

    super.destructor(e);

  }

  public void executeBeforeFlushTrigger(Entity e) {

    super.executeBeforeFlushTrigger(e);

    // Only new entities or changes to the script load the script again; other edits skip checking.
    if (EntityOperations.isNew(e) || EntityOperations.hasChanges((TransientEntity) e, "script")) {
      // A one-slot array used as an out-parameter, which checkRule fills on success.
      Rule[] rules = new Rule[1];
      String error = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).checkRule(rules, e);

      if (StringUtils.isNotEmpty(error)) {
        // A removed entity gets the validation error without a reference to the entity; otherwise
        // the entity is attached to the error.
        throw EntityOperations.isRemoved(e) ? new ConstraintsValidationException(new UserConstraintValidationException(error)) : new ConstraintsValidationException(new UserConstraintValidationException(error, (TransientEntity) e));
      }

      Rule rule = rules[0];

      // Past the error check, checkRule has filled rules[0], so the rule exists; its own name then
      // replaces the entity's name.
      rule.setOwner(e);
      PrimitiveAssociationSemantics.set(e, "name", rule.getName(), String.class);
    }

  }

  public String getFqName(Entity e) {

    // Joins the workflow name and the rule name with "->", so workflow "Default" and rule
    // "Assignee" give "Default->Assignee"; a null rule name becomes the text "null".
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "workflow"), "name", String.class, null) + "->" + (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);

  }

  /**
   * Returns null on success with the rule in output[0], otherwise an error text. output must have
   * at least one slot. Any exception from loading is turned into its message, or its description
   * when the message is empty, instead of being thrown.
   */
  public String checkRule(Rule[] output, Entity e) {
    try {
      if (StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(e, "script"))) {
        return "Script is empty";
      } else {
        // The fully qualified name is passed to the loader to identify the rule.
        Rule rule = ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).load(PrimitiveAssociationSemantics.getBlobAsString(e, "script"), ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getFqName(e));
        if (rule == null) {
          return "Return rule is null";
        }

        output[0] = rule;
        return null;
      }
    } catch (Exception ex) {
      // An exception with a null or empty message is reported by its toString, which includes the
      // class name.
      return StringUtils.isNotEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString();
    }
  }

  /**
   * Unlike checkRule, a failure here is not turned into text: the static loadRule throws
   * LogicException, and the entity becomes the owner of the rule.
   */
  Rule loadRule(Entity e) {

    Rule r = loadRule(PrimitiveAssociationSemantics.getBlobAsString(e, "script"), ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getFqName(e));

    r.setOwner(e);

    return r;

  }

  public Rule getRule(Entity e) {

    Rule __result__ = null;

    try {
      // The rule comes from the loadedRulesLocal bean rather than from the script here; any
      // failure is logged as a warning and gives null.
      __result__ = ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getRule(e);
    } catch (Exception ex) {
      if (log.isWarnEnabled()) {
        log.warn("Can't load rule " + (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null), ex);

      }

    }

    return __result__;

  }

  public Entity getOwner(Entity e) {

    // The owner is the owner of the workflow this rule belongs to.
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(e, "workflow"), "Workflow")).getOwner(AssociationSemantics.getToOne(e, "workflow"));

  }

  public boolean isActive(Entity e) {

    // A rule is active when it is linked to at least one project.
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(e, "projects"))));

  }

  public boolean isStatemachineRule(Entity e) {

    // These kind checks all use getRule, so a rule that cannot be loaded (null) makes each of them
    // return false.
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getRule(e) instanceof StateMachine;

  }

  public boolean isStatelessRule(Entity e) {

    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getRule(e) instanceof StatelessRule;

  }

  public boolean isScheduledRule(Entity e) {

    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getRule(e) instanceof StatelessOnScheduleRule;

  }

  public static Entity constructor(String name) {

    // Uses the registered instance so that the protected constructor sets the name before
    // returning the new entity.
    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);

  }

  public static Entity constructor() {

    return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);

  }

  /**
   * For every rule of the workflow: it is linked to the project if it is in rulez and unlinked
   * otherwise; rules in rulez from other workflows are ignored.
   */
  public static void attach(Entity project, Entity workFlow, Iterable<Entity> rulez) {

    for (Entity r : new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(workFlow, "rules"))) {
      if (QueryOperations.contains(rulez, r)) {
        DirectedAssociationSemantics.createToMany(r, "projects", project);
      } else {
        DirectedAssociationSemantics.removeToMany(r, "projects", project);
      }
    }

  }

  public static Iterable<Entity> getAttached(Entity project) {

    return QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", project));

  }

  public static Map<String, StateMachine> getStateMachineFieldsMap(Entity project) {

    // The map is kept by the loadedRulesLocal bean; createStateMachineFieldsMap builds a map of
    // the same shape.
    return ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getStateMachineFieldsMap(project);

  }

  public static Iterable<StateMachine> getStateMachines() {

    // Scans every WorkflowRule entity and loads each rule; rules that fail to load (null) and
    // rules of other kinds are dropped by the instanceof filter.
    return Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).select(new ISelector<Entity, Rule>() {
      public Rule select(Entity rule) {
        return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule);
      }
    }).where(new IWhereFilter<Rule>() {
      public boolean accept(Rule r) {
        return r instanceof StateMachine;
      }
    }).select(new ISelector<Rule, StateMachine>() {
      public StateMachine select(Rule rule) {
        return (StateMachine) rule;
      }
    });

  }

  static Map<String, StateMachine> createStateMachineFieldsMap(Entity project) {

    final Map<String, StateMachine> res = MapSequence.fromMap(new HashMap<String, StateMachine>());
    Sequence.fromIterable(getAttached(project)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity e) {
        Rule r = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(e, "WorkflowRule")).getRule(e);
        if (r instanceof StateMachine) {
          StateMachine sm = (StateMachine) r;
          // The key is the lowercased name of the state field, so "State" is stored as "state"; a
          // second state machine on the same field replaces the first.
          MapSequence.fromMap(res).put(sm.getStateField().getName().toLowerCase(), sm);
        }
      }
    });
    return res;
  }

  public static StateMachine getStateMachine(Entity contextField) {

    // The name of the field prototype is used as the key into the project's map.
    return getStateMachine(AssociationSemantics.getToOne(contextField, "project"), AssociationSemantics.<Entity>getToOne(contextField, "prototype"));

  }

  public static StateMachine getStateMachine(Entity project, Entity prototype) {

    return getStateMachine(project, (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));

  }

  public static StateMachine getStateMachine(Entity project, String name) {

    // The name is lowercased to match the map keys, so "STATE" and "State" find the same machine.
    return MapSequence.fromMap(getStateMachineFieldsMap(project)).get(name.toLowerCase());

  }

  public static StateMachine getStateMachine(Entity issue, Event event) {

    final EventContext eventContext = new EventContext(issue);
    // Returns the first state machine of the issue's project that accepts the event for this issue
    // context.
    return Sequence.fromIterable(getStateMachines(AssociationSemantics.getToOne(issue, "project"))).findFirst(new IWhereFilter<StateMachine>() {
      public boolean accept(StateMachine stateMachine) {
        return stateMachine.canHandleEvent(eventContext, event);
      }
    });

  }

  public static Iterable<StateMachine> getStateMachines(Entity project) {

    return MapSequence.fromMap(getStateMachineFieldsMap(project)).values();

  }

  public static void addRuleListener(RuleListener listener) {

    // The listener list lives on the shared bean, so every caller adds to and removes from the
    // same list.
    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).addElement(listener);

  }

  public static void removeRuleListener(RuleListener listener) {

    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).removeElement(listener);

  }

  public static Entity find(@NotNull final String fqName) {

    // A linear scan that builds the fully qualified name of every rule and returns the first
    // match.
    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return WorkflowRuleImpl.equal(fqName, ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getFqName(it));
      }
    }));

  }

  public static Rule loadRule(String script, @Nullable String fqName) {
    try {
      return ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).load(script, fqName);
    } catch (Exception e) {
      // The log message and the thrown LogicException both name the rule, and the LogicException
      // keeps the original exception as its cause.
      String cause = "Error while loading script for rule [" + fqName + "]";
      if (log.isErrorEnabled()) {
        log.error(cause, e);
      }
      throw new LogicException(cause, e);
    }
  }

  private static boolean equal(Object v1, Object v2) {
    // Equality that allows null: equal(null, null) is true and equal("a", null) is false.
    return v1 != null ? v1.equals(v2) : v1 == v2;
  }
}
