package jetbrains.mps.businessRules.runtime.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.RulePackage;

/**
 * Holds the rule packages that are in force and hands them to the rule engine: creating it
 * registers it with the engine, so rules fire only from then on.
 */
public class RulesSelectorImpl {
  private final List<RulePackage> rulePackages;

  public RulesSelectorImpl(RuleEngine ruleEngine, List<RulePackage> rulePackages) {
    this.rulePackages = new ArrayList<RulePackage>(rulePackages == null ? Collections.<RulePackage>emptyList() : rulePackages);
    ruleEngine.setRulesSelector(this);
  }

  /**
   * The instant rules whose condition is of the given type, in package order.
   */
  public List<Rule> getInstantRules(InstantWhenType type) {
    List<Rule> result = new ArrayList<Rule>();
    for (RulePackage rulePackage : rulePackages) {
      for (Rule rule : rulePackage.getRules()) {
        if (rule.getWhen() instanceof AbstractInstantWhenImpl && ((AbstractInstantWhenImpl) rule.getWhen()).getType() == type) {
          result.add(rule);
        }
      }
    }
    return result;
  }

  public Rule getRule(String packageName, String ruleName) {
    for (RulePackage rulePackage : rulePackages) {
      if (packageName == null || packageName.equals(rulePackage.getName())) {
        Rule rule = rulePackage.getRule(ruleName);
        if (rule != null) {
          return rule;
        }
      }
    }
    return null;
  }
}
