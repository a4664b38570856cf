/*
 * Condition for the touchOnReport rule, checked after a DNQ flush. match scans the changed objects
 * and returns, under the key "i", the first issue that is not removed and still has version zero.
 * Unlike touchOnChange, neither changed fields nor draft state are examined, and an empty map
 * means no issue matched.
 */
package jetbrains.charisma.persistent;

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

public class IssueTouch_touchOnReport_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnReport_InstantWhen(Rule rule) {
    super();
    this.rule = rule;
  }

  /**
   * Stops at the first match, so one call yields at most one issue.
   */
  public Map<String, Object> match(Map<Object, Set<String>> objectsWithChangedFields, WorkingMemory session) {
    Map<String, Object> patternMatchFacts = new HashMap<String, Object>();
    for (Object fd : objectsWithChangedFields.keySet()) {
      if (patternMatches(fd, objectsWithChangedFields.get(fd), patternMatchFacts)) {
        return patternMatchFacts;
      }
    }
    return patternMatchFacts;
  }

  public Rule getRule() {
    return this.rule;
  }

  public boolean patternMatches(Object o, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(o, "Issue")) {
      Entity i = DnqUtils.cast(o, "Issue");
      // Only newly created issues match
      if (!EntityOperations.isRemoved(i) && EntityOperations.getVersion(i) == 0) {
        namedFacts.put("i", o);
        return true;
      }
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
