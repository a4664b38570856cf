/*
 * Caches loaded Rule objects by persistent entity id and state machine field maps by project
 * entity, and tells registered RuleListeners when rules are added or removed. LoadedRules forwards
 * entity events to addedSync, removedSync and clearStateMachineFields. getRule loads and stores a
 * rule on first request, and removeRule drops it. Null or not yet saved entities are loaded fresh
 * on every call and never stored. Both caches are ConcurrentHashMaps, while the listener list
 * wraps a plain ArrayList.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class LoadedRulesLocal {

  protected static Log log = LogFactory.getLog(LoadedRulesLocal.class);

  /**
   * Keyed by the persistent entity id, so a cached Rule is found again from any transient entity
   * for the same stored rule.
   */
  protected Map<EntityId, Rule> rules;
  /**
   * Per project, a map from state field name to StateMachine; clearStateMachineFields empties it
   * for all projects at once.
   */
  protected Map<Entity, Map<String, StateMachine>> stateMachineFields;
  List<RuleListener> listeners = ListSequence.fromList(new ArrayList<RuleListener>());

/*--Constructors--*/
  private LoadedRulesLocal() {
    rules = new ConcurrentHashMap<EntityId, Rule>();
    stateMachineFields = new ConcurrentHashMap<Entity, Map<String, StateMachine>>();
  }

/*--Loaded rules--*/
  void clearStateMachineFields() {
    stateMachineFields.clear();
  }

  void addedSync(Entity added) {
    final Rule rule = getRule(added);
    // Listeners are read from the bean fetched through the ServiceLocator, not from this
    // instance's own field. An exception from one listener is logged and the remaining listeners
    // are still notified.
    ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).visitAll(new IVisitor<RuleListener>() {
      public void visit(RuleListener it) {
        try {
          it.addedRule(rule);
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Exception while notifing listener: ", e);
          }
        }
      }
    });
  }

  void removedSync(Entity removed) {
    final Rule rule = removeRule(removed);
    // Listeners hear of a removal only when a cached rule was actually removed; a rule that was
    // never loaded into the map produces no notification.
    if (rule != null) {
      ListSequence.fromList(((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).listeners).visitAll(new IVisitor<RuleListener>() {
        public void visit(RuleListener it) {
          try {
            it.removedRule(rule);
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Exception while notifing listener: ", e);
            }
          }
        }
      });
    }
  }

  @NotNull
  Rule getRule(Entity wr) {
    // Reattaches the entity to the current session and casts it to WorkflowRule before its state
    // is read.
    wr = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) wr), "WorkflowRule");
    // Null or new rules have no persistent id to key on, so they are loaded on each call and not
    // cached.
    if (EntityOperations.equals(wr, null) || EntityOperations.isNew(wr)) {
      return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(wr, "WorkflowRule")).loadRule(wr);
    }
    EntityId id = ((TransientEntity) wr).getPersistentEntity().getId();
    Rule r = rules.get(id);
    // On a miss the rule is loaded and stored, so later calls with the same id return that same
    // Rule until removeRule drops it.
    if (r == null) {
      r = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(wr, "WorkflowRule")).loadRule(wr);
      rules.put(id, r);
    }
    return r;
  }

  Rule removeRule(Entity wr) {
    wr = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) wr), "WorkflowRule");
    Rule rule = null;
    if (!EntityOperations.equals(wr, null) && !EntityOperations.isNew(wr)) {
      EntityId id = ((TransientEntity) wr).getPersistentEntity().getId();
      rule = rules.remove(id);
    }
    return rule;
  }

  Map<String, StateMachine> getStateMachineFieldsMap(Entity p) {
    p = DnqUtils.cast(TransientStoreUtil.reattach((TransientEntity) p), "Project");
    // Same pattern as getRule, but keyed by the reattached project entity itself instead of its
    // id.
    if (EntityOperations.equals(p, null) || EntityOperations.isNew(p)) {
      return WorkflowRuleImpl.createStateMachineFieldsMap(p);
    }
    Map<String, StateMachine> smf = stateMachineFields.get(p);
    if (smf == null) {
      smf = WorkflowRuleImpl.createStateMachineFieldsMap(p);
      stateMachineFields.put(p, smf);
    }
    return smf;
  }


}
