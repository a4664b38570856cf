/*
 * Detects an existing Role whose name changed in a flushed batch and binds it under the key "role"
 * for the rule's action. match tries each changed fact and returns at the first one that
 * patternMatches accepts.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_roleRename_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_roleRename_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * The first accepted fact in key-set order wins; if no renamed role is found, the map is
   * returned empty.
   */
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) {
        return namedFacts;
      }
    }
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(fact, "Role")) {
      Entity _fact = DnqUtils.cast(fact, "Role");
      // skip newly created entities
      if (!(EntityOperations.isRemoved(_fact)) && EntityOperations.getVersion(_fact) == 0) {
        // A role that is not removed and still at version 0 is newly created, so its initial name
        // is not reported.
        return false;
      }
      if (!fieldsChanged(changedFields, new String[]{"name"})) {
        return false;
      }
      // The key is "role" here, not "project" as in the project rules.
      namedFacts.put("role", fact);
      return true;
    }
    return false;
  }
  public InstantWhenType getType() {
    // Evaluated after a flush.
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
