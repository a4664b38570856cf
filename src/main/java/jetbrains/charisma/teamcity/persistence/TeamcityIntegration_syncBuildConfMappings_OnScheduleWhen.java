/*
 * Makes each TeamcityBuildConfMapping entity a fact under the name "mapping", which the sync
 * rule's Then reads back from its named facts.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Gives the sync rule one fact for each TeamcityBuildConfMapping entity.
 */
public class TeamcityIntegration_syncBuildConfMappings_OnScheduleWhen implements OnScheduleWhen {
  Rule rule;

  public TeamcityIntegration_syncBuildConfMappings_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    // Queried on each call, so mappings added between runs are included.
    return QueryOperations.queryGetAll("TeamcityBuildConfMapping");
  }

  public String getFactName() {
    // Must equal the key the Then class reads from namedFacts.
    return "mapping";
  }
}
