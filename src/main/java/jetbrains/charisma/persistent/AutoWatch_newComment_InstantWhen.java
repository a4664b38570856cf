/*
 * Matches the first changed IssueComment fact for the newComment rule and binds it under the name
 * c for the rule's action. match walks the changed facts and asks patternMatches about each one.
 * getType marks the check to run after a DNQ flush.
 */
package jetbrains.charisma.persistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_newComment_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AutoWatch_newComment_InstantWhen(Rule rule) {
    super();
    this.rule = rule;
  }

  /**
   * Returns as soon as one fact matches. The map stays empty when nothing matches, because
   * patternMatches writes to it only on success.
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
    if (DnqUtils._instanceOf(fact, "IssueComment")) {
      DnqUtils.cast(fact, "IssueComment");
      // A comment passes only when thereAreChangesExcepting reports true for its changed fields,
      // with replies and text given as the excepted names.
      if (!(this.thereAreChangesExcepting(changedFields, new String[]{"replies", "text"}))) {
        return false;
      }
      namedFacts.put("c", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
