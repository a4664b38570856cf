/*
 * Feeds entity changes from a transient store session into the rule engine. The flushed and
 * commited callbacks both route through executeInNewTransaction, which hands the work to the
 * supplied Executor; the two before-flush hooks do nothing. On the executor's thread, if a working
 * memory is current there, the changes are asserted into it. Otherwise a new working memory is
 * created, filled and processed synchronously. Removed entities are skipped; each other one is
 * wrapped in a TransientEntityWrapper and reported with the names of its changed properties and
 * links.
 */
package jetbrains.mps.businessRules.runtime.dnqIntegration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.PropertyChange;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.mps.businessRules.runtime.ProcessRulesRequestSource;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.RuleEngineUtil;
import jetbrains.mps.businessRules.runtime.WorkingMemory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientStoreSessionListenerImpl implements TransientStoreSessionListener {

  private static final Log log = LogFactory.getLog(TransientStoreSessionListenerImpl.class);

  private final RuleEngine ruleEngine;
  private final Executor executor;

  public TransientStoreSessionListenerImpl(final RuleEngine ruleEngine, final Executor executor) {
    this.ruleEngine = ruleEngine;
    this.executor = executor;
  }

  @Override
  public void commited(@Nullable final Set<TransientEntityChange> changedEntities) {
    if (log.isDebugEnabled()) {
      log.debug("Execute after commit business rules");
    }
    executeInNewTransaction(changedEntities);
  }

  @Override
  public void beforeFlush(@Nullable Set<TransientEntityChange> changedEntities) {
  }

  @Override
  public void beforeFlushAfterConstraintsCheck(@Nullable Set<TransientEntityChange> changedEntities) {
  }

  @Override
  public void flushed(@Nullable final Set<TransientEntityChange> changedEntities) {
    if (log.isDebugEnabled()) {
      log.debug("Execute after flush business rules");
    }
    executeInNewTransaction(changedEntities);
  }

  private void executeInNewTransaction(final Set<TransientEntityChange> changedEntities) {

    // Nothing is scheduled when the engine reports isIgnoreThread or the session passes a null
    // set, as its Nullable annotation allows.
    if (ruleEngine.isIgnoreThread() || changedEntities == null) {
      return;
    }

    executor.execute(new Runnable() {
      @Override
      public void run() {
          // Looked up on the executor's thread, not the session's, so the result depends on which
          // thread the Executor uses.
          WorkingMemory workingMemory = RuleEngineUtil.getCurrentWorkingMemory();
        if (workingMemory == null) {
          // The source is DNQ_SESSION_AFTER_FLUSH even when the call came from commited.
          processRulesSync(ruleEngine, changedEntities, ProcessRulesRequestSource.DNQ_SESSION_AFTER_FLUSH);
        } else {
          // This branch only asserts the changes; it does not call processRulesSync.
          assertChangedEntities(workingMemory, changedEntities);
        }
      }
    });
  }

  public static void processRulesSync(@NotNull final RuleEngine ruleEngine, final Set<TransientEntityChange> changedEntities, final ProcessRulesRequestSource source) {
    // Assertion must come before processRulesSync so the new memory holds the facts before rules
    // run.
    WorkingMemory wr = ruleEngine.createWorkingMemory(source);
    assertChangedEntities(wr, changedEntities);
    wr.processRulesSync();
  }

  /**
   * Example: an updated entity with changed property name and changed link owner leads to
   * assertFact(wrapper, {name}) and then addChangedFields(wrapper, {owner}), both on the same
   * wrapper.
   */
  private static void assertChangedEntities(WorkingMemory wr, Set<TransientEntityChange> changedEntities) {
    for (final TransientEntityChange e : changedEntities) {
      // REMOVE changes are skipped entirely, so deleted entities never reach the working memory.
      if (!e.getChangeType().equals(EntityChangeType.REMOVE)) {
          TransientEntityWrapper wrapper = new TransientEntityWrapper(e);
        final Map<String, PropertyChange> properties = e.getChangedPropertiesDetaled();
        // A null map skips only its own call, so an entity with link changes but no property map
        // reaches only addChangedFields.
        if (properties != null) {
          wr.assertFact(wrapper, properties.keySet());
        }
        final Map<String, LinkChange> linkChange = e.getChangedLinksDetaled();
        if (linkChange != null) {
          wr.addChangedFields(wrapper, linkChange.keySet());
        }
      }
    }
  }
}
