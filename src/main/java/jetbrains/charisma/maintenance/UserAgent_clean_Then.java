/*
 * Carries out the "clean" rule on one fact. The object stored under "ua", the name the condition
 * side reports, is cast to a UserAgent entity and removed from the store.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserAgent_clean_Then implements Then {

  Rule rule;

  public UserAgent_clean_Then(Rule r) {
    rule = r;
  }

  public void run(Map<String, Object> fact_Map, WorkingMemory wm) {

    Entity ua = DnqUtils.<Entity>cast(fact_Map.get("ua"), "UserAgent");
    EntityOperations.remove(ua);
  }

  public Rule getRule() {
    return rule;
  }

}
