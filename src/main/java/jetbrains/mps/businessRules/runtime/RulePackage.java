/*
 * Groups rules under a name: the constructor copies the given rules in order, a null list giving
 * none, and sets itself as each rule's package.
 */
package jetbrains.mps.businessRules.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of rules; it makes itself the package of each of its rules.
 */
public class RulePackage {
  private final String name;
  private final List<Rule> rules = new ArrayList<Rule>();

  public RulePackage(String name, List<Rule> rules) {
    this.name = name;
    if (rules != null) {
      for (Rule rule : rules) {
        rule.setRulePackage(this);
        this.rules.add(rule);
      }
    }
  }

  public String getName() {
    return name;
  }

  public List<Rule> getRules() {
    return Collections.unmodifiableList(rules);
  }

  /**
   * Linear scan; with duplicate names the first wins, and no match gives null.
   */
  public Rule getRule(String ruleName) {
    for (Rule rule : rules) {
      if (rule.getName().equals(ruleName)) {
        return rule;
      }
    }
    return null;
  }
}
