/*
 * Decides whether a flushed batch of entity changes holds an existing Project whose leader
 * changed. If so, it binds that project as the fact "project" for the rule's action. match walks
 * the changed facts and stops at the first one that patternMatches accepts.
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

public class AdminAudit_projectLeader_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_projectLeader_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * Only the first accepted fact in key-set iteration order is bound; if none matches, the
   * returned map is empty.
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
    if (DnqUtils._instanceOf(fact, "Project")) {
      Entity _fact = DnqUtils.cast(fact, "Project");
      // skip newly created entities
      if (!(EntityOperations.isRemoved(_fact)) && EntityOperations.getVersion(_fact) == 0) {
        // A live entity at version 0 counts as newly created and is ignored; a removed entity
        // passes this check whatever its version.
        return false;
      }
      if (!fieldsChanged(changedFields, new String[]{"leader"})) {
        return false;
      }
      // The "project" key is the name the action looks up.
      namedFacts.put("project", fact);
      return true;
    }
    return false;
  }
  public InstantWhenType getType() {
    // Places evaluation of this condition after a flush.
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
