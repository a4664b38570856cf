package jetbrains.mps.businessRules.runtime;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import jetbrains.mps.businessRules.runtime.impl.RulesSelectorImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs business rules. Instant rules run in a WorkingMemory when the entity store reports
 * changes; scheduled rules run when their Quartz trigger calls processScheduledRule. The rules
 * come from the RulesSelectorImpl that registers itself here. Threads may ask to be ignored, so
 * that bulk changes they make fire no rules.
 */
public class RuleEngine {
  private static final Log log = LogFactory.getLog(RuleEngine.class);

  private final ThreadLocal<int[]> ignoreCount = new ThreadLocal<int[]>();
  private volatile RulesSelectorImpl rulesSelector;
  private Executor executor;

  public RuleEngine() {
  }

  public void setRulesSelector(RulesSelectorImpl rulesSelector) {
    this.rulesSelector = rulesSelector;
  }

  /**
   * The executor that gives scheduled rules their store session. When none is set, the optional
   * bean "transactionalRuleExecutor" is used, and without it the rule runs on the calling thread as
   * it is.
   */
  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public WorkingMemory createWorkingMemory(ProcessRulesRequestSource source) {
    return new WorkingMemory(this, source);
  }

  /**
   * The instant rules of the given type, in package order; none before a selector registered.
   */
  public List<Rule> getInstantRules(InstantWhenType type) {
    RulesSelectorImpl selector = rulesSelector;
    return (selector == null ? Collections.<Rule>emptyList() : selector.getInstantRules(type));
  }

  /**
   * Runs a scheduled rule once: its action runs for each fact its condition finds, and then the
   * instant rules run for the changes it made.
   */
  public void processScheduledRule(final Rule rule) {
    if (!(rule.getWhen() instanceof OnScheduleWhen)) {
      throw new IllegalArgumentException("Rule " + rule.getName() + " is not a scheduled rule");
    }
    if (isIgnoreThread()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Run scheduled rule " + rule.getName());
    }
    Runnable runnable = new Runnable() {
      public void run() {
        createWorkingMemory(ProcessRulesRequestSource.SCHEDULE).processScheduledRule(rule);
      }
    };
    Executor e = executor;
    if (e == null) {
      e = (Executor) ServiceLocator.getOptionalBean("transactionalRuleExecutor");
    }
    if (e == null) {
      runnable.run();
    } else {
      e.execute(runnable);
    }
  }

  /**
   * Runs the scheduled rule of that name from the package of that name.
   */
  public void processScheduledRule(String packageName, String ruleName) {
    RulesSelectorImpl selector = rulesSelector;
    Rule rule = (selector == null ? null : selector.getRule(packageName, ruleName));
    if (rule == null) {
      throw new IllegalArgumentException("No rule " + packageName + "." + ruleName);
    }
    processScheduledRule(rule);
  }

  /**
   * Rules are not run for changes made on this thread until a matching removeIgnoreThread. Calls
   * nest.
   */
  public void addIgnoreThread() {
    int[] count = ignoreCount.get();
    if (count == null) {
      count = new int[1];
      ignoreCount.set(count);
    }
    count[0]++;
  }

  public void removeIgnoreThread() {
    int[] count = ignoreCount.get();
    if (count != null) {
      count[0]--;
      if (count[0] <= 0) {
        ignoreCount.remove();
      }
    }
  }

  public boolean isIgnoreThread() {
    int[] count = ignoreCount.get();
    return count != null && count[0] > 0;
  }
}
