/*
 * Detects, after a DNQ flush, a User whose "password" field changed, and binds that user as "user"
 * for the logging action. match tries each changed fact through patternMatches and returns on the
 * first acceptance. patternMatches stores the binding in the map it receives.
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

public class AdminAudit_userPassword_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_userPassword_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * An empty result means no user qualified. A non-empty one always has the single key "user".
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
    if (DnqUtils._instanceOf(fact, "User")) {
      Entity entity = DnqUtils.cast(fact, "User");
      // Users that are not removed and still at version 0 are rejected before the field check.
      if ((EntityOperations.isRemoved(entity) || EntityOperations.getVersion(entity) != 0)) {
        if (fieldsChanged(changedFields, new String[]{"password"})) {
          namedFacts.put("user", fact);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Triggers after the DNQ flush.
   */
  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
