/*
 * Decides, after a DNQ flush, whether the touchOnChange rule fires. match walks each changed
 * object with its set of changed field names and stops at the first issue that passes
 * patternMatches. That issue is stored under the key "i" for the Then part, and an empty map means
 * nothing matched.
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

public class IssueTouch_touchOnChange_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnChange_InstantWhen(Rule rule) {
    super();
    this.rule = rule;
  }

  /**
   * Only the first matching object is reported; once one issue matches, the remaining changed
   * objects in the same flush are not examined.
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
      // Draft issues never match, whatever fields changed.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        return false;
      }

      // Newly created issues are handled by the touchOnReport rule
      if (EntityOperations.isRemoved(i) || EntityOperations.getVersion(i) != 0) {
        // The inherited check is given activities, tags, updatedBy and updated as fields to leave
        // out, so a change touching only these does not make the issue match.
        if (thereAreChangesExcepting(changedFields, new String[]{"activities", "tags", "updatedBy", "updated"})) {
          namedFacts.put("i", o);
          return true;
        }
      }
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
