/*
 * Trigger for the issueUpdate rule, evaluated after a flush. Among the flushed facts it looks for
 * an issue that is not a draft, is not newly created and has a changed updated property. The first
 * such issue is stored under the name i for the rule's action.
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

public class AutoWatch_issueUpdate_InstantWhen extends AbstractInstantWhenImpl  {

  Rule rule;

  public AutoWatch_issueUpdate_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return this.rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedProperties, Map<String, Object> namedFacts) {
    if (!(DnqUtils._instanceOf(fact, "Issue"))) {
      return false;
    }
    Entity i = DnqUtils.cast(fact, "Issue");
    // IF IssueImpl.isDraft(i)
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
      return false;
    }

    // IF !(i.isRemoved()) && i.getVersion()==0
    if (!(EntityOperations.isRemoved(i)) && EntityOperations.getVersion(i) == 0) {
      return false;
    }

    // IF ANY FIELD CHANGED (updated)
    if(!(fieldsChanged(changedProperties, new String[] {"updated"}))) {
      return false;
    }

    namedFacts.put("i", fact);
    return true;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }

  public Map<String, Object> match(final Map<Object, Set<String>> map, WorkingMemory memory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    // Stops at the first matching fact, so at most one issue is passed on, in key-set iteration
    // order. With no match the returned map is empty.
    for (Object fact : map.keySet()) {
      if(patternMatches(fact, map.get(fact), namedFacts)) {
        break;
      }
    }
    return namedFacts;
  }
}
