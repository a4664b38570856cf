/*
 * After the service locator finishes initialising, attaches a session listener to the transient
 * entity store. That listener is built from the "ruleEngine" and "transactionalRuleExecutor"
 * beans, so store sessions reach the business-rule engine.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.TransactionalExecutor;
import jetbrains.mps.businessRules.runtime.dnqIntegration.TransientStoreSessionListenerImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

public class AddDNQSessionListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public AddDNQSessionListenerServiceLocatorListener() {
  }

  /**
   * All three beans must be defined; the cast fails if "transientEntityStore" is not a
   * TransientEntityStore.
   */
  public void onAfterInit() {
    TransientEntityStore es = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    es.addListener(new TransientStoreSessionListenerImpl((RuleEngine) ServiceLocator.getBean("ruleEngine"), (TransactionalExecutor) ServiceLocator.getBean("transactionalRuleExecutor")));
  }
}
