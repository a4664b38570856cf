package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

/**
 * Schedule-driven rule that synchronizes every build configuration mapping with its CI server, on
 * the period of the teamcityServerSettings bean.
 */
public class TeamcityIntegration_syncBuildConfMappings_Rule implements Rule {
  When when = new TeamcityIntegration_syncBuildConfMappings_OnScheduleWhen(this);
  Then then = new TeamcityIntegration_syncBuildConfMappings_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "syncBuildConfMappings";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage pack) {
    this.rulePackage = pack;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}
