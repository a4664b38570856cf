package jetbrains.youtrack.workflow.persistent;

import jetbrains.youtrack.workflow.model.Rule;

/**
 * Hears when a workflow rule is loaded after its entity was added or its script changed, and when
 * a loaded rule is dropped. Register through WorkflowRuleImpl.addRuleListener.
 */
public interface RuleListener {
  void addedRule(Rule rule);

  void removedRule(Rule rule);
}
