package jetbrains.mps.businessRules.runtime;

/**
 * A business rule: a condition (When) and the action run when it holds (Then), grouped in a
 * RulePackage.
 */
public interface Rule {
  String getName();

  RulePackage getRulePackage();

  void setRulePackage(RulePackage rulePackage);

  When getWhen();

  Then getThen();
}
