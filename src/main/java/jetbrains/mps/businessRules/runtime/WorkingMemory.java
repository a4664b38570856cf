package jetbrains.mps.businessRules.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The changed facts of one rule run, each with the names of its changed fields. processRulesSync
 * matches every instant rule against them and runs the actions; changes that the actions make
 * while it runs are added here and matched in the next round.
 */
public class WorkingMemory {
  private static final Log log = LogFactory.getLog(WorkingMemory.class);
  /**
   * Rounds after which a run that keeps producing changes is cut off.
   */
  private static final int MAX_ROUNDS = 100;

  private final RuleEngine ruleEngine;
  private final ProcessRulesRequestSource source;
  private Map<Object, Set<String>> facts = new LinkedHashMap<Object, Set<String>>();

  public WorkingMemory(RuleEngine ruleEngine, ProcessRulesRequestSource source) {
    this.ruleEngine = ruleEngine;
    this.source = source;
  }

  /**
   * Adds a changed fact with the fields that changed; asserting it again adds to its fields.
   */
  public void assertFact(Object fact, Set<String> changedFields) {
    addChangedFields(fact, changedFields);
  }

  public void addChangedFields(Object fact, Set<String> changedFields) {
    Set<String> fields = facts.get(fact);
    if (fields == null) {
      fields = new LinkedHashSet<String>();
      facts.put(fact, fields);
    }
    if (changedFields != null) {
      fields.addAll(changedFields);
    }
  }

  /**
   * Runs the instant rules until no asserted facts are left. Each rule's condition is asked
   * repeatedly, without the facts it already bound, so its action runs once per matching fact.
   */
  public void processRulesSync() {
    WorkingMemory previous = RuleEngineUtil.getCurrentWorkingMemory();
    RuleEngineUtil.setCurrentWorkingMemory(this);
    try {
      int round = 0;
      while (!(facts.isEmpty())) {
        if (++round > MAX_ROUNDS) {
          if (log.isErrorEnabled()) {
            log.error("Business rules still change data after " + MAX_ROUNDS + " rounds; " + facts.size() + " changes are left unprocessed");
          }
          facts.clear();
          break;
        }
        Map<Object, Set<String>> current = facts;
        facts = new LinkedHashMap<Object, Set<String>>();
        for (Rule rule : ruleEngine.getInstantRules(InstantWhenType.DNQ_AFTER_FLUSH)) {
          fireInstantRule(rule, current);
        }
      }
    } finally {
      RuleEngineUtil.setCurrentWorkingMemory(previous);
    }
  }

  private void fireInstantRule(Rule rule, Map<Object, Set<String>> current) {
    AbstractInstantWhenImpl when = (AbstractInstantWhenImpl) rule.getWhen();
    Map<Object, Set<String>> remaining = new LinkedHashMap<Object, Set<String>>(current);
    while (!(remaining.isEmpty())) {
      Map<String, Object> namedFacts;
      try {
        namedFacts = when.match(Collections.unmodifiableMap(remaining), this);
      } catch (Throwable t) {
        logFailure(rule, t);
        return;
      }
      if (namedFacts == null || namedFacts.isEmpty()) {
        return;
      }
      boolean narrowed = false;
      for (Object fact : namedFacts.values()) {
        narrowed |= remaining.remove(fact) != null;
      }
      runAction(rule, namedFacts);
      if (!(narrowed)) {
        return;
      }
    }
  }

  /**
   * Runs the action of a scheduled rule for each fact its condition finds, then the instant rules
   * for what the actions changed.
   */
  /*package*/ void processScheduledRule(Rule rule) {
    WorkingMemory previous = RuleEngineUtil.getCurrentWorkingMemory();
    RuleEngineUtil.setCurrentWorkingMemory(this);
    try {
      OnScheduleWhen when = (OnScheduleWhen) rule.getWhen();
      List<Object> found = new ArrayList<Object>();
      Iterable facts = when.findFacts();
      if (facts != null) {
        for (Object fact : facts) {
          found.add(fact);
        }
      }
      for (Object fact : found) {
        Map<String, Object> namedFacts = new HashMap<String, Object>();
        namedFacts.put(when.getFactName(), fact);
        runAction(rule, namedFacts);
      }
      processRulesSync();
    } finally {
      RuleEngineUtil.setCurrentWorkingMemory(previous);
    }
  }

  /**
   * A failing action is logged and does not stop the other rules.
   */
  private void runAction(Rule rule, Map<String, Object> namedFacts) {
    if (log.isDebugEnabled()) {
      log.debug("Fire rule " + getRuleName(rule) + " for " + namedFacts.keySet() + " on " + source);
    }
    try {
      rule.getThen().run(namedFacts, this);
    } catch (Throwable t) {
      logFailure(rule, t);
    }
  }

  private static void logFailure(Rule rule, Throwable t) {
    if (log.isErrorEnabled()) {
      log.error("Business rule " + getRuleName(rule) + " failed", t);
    }
  }

  private static String getRuleName(Rule rule) {
    RulePackage rulePackage = rule.getRulePackage();
    return (rulePackage == null ? "" : rulePackage.getName() + ".") + rule.getName();
  }
}
