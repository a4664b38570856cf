package jetbrains.charisma.teamcity.persistence;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityIntegration_syncBuildConfMappings_Then implements Then {
  Rule rule;

  public TeamcityIntegration_syncBuildConfMappings_Then(Rule rule) {
    this.rule = rule;
  }

  /**
   * Processes the mapping synchronously, as its "Run" link does in the background; process itself
   * returns when the integration is off or the mapping is already running.
   */
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    Entity mapping = DnqUtils.cast(namedFacts.get("mapping"), "TeamcityBuildConfMapping");
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).process(mapping);
  }

  public Rule getRule() {
    return rule;
  }
}
