/*
 * Checks, after DNQ flushes a transaction, whether any changed fact is a UserGroup whose "name"
 * field changed. If so, it binds that group as "userGroup" for the Then action. match walks the
 * facts and stops at the first one that patternMatches accepts. patternMatches writes its binding
 * into the map that match passes in, and match returns that same map.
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

public class AdminAudit_userGroupRename_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_userGroupRename_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * Returns an empty map when no fact matches. On a match the map holds exactly one entry, the
   * first accepted group in the key set's iteration order.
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
    if (DnqUtils._instanceOf(fact, "UserGroup")) {
      Entity entity = DnqUtils.cast(fact, "UserGroup");
      // A group that is neither removed nor past version 0 is rejected here, whatever fields
      // changed.
      if ((EntityOperations.isRemoved(entity) || EntityOperations.getVersion(entity) != 0)) {
        if (fieldsChanged(changedFields, new String[]{"name"})) {
          namedFacts.put("userGroup", fact);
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
   * Runs this check after a DNQ flush rather than before it.
   */
  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
