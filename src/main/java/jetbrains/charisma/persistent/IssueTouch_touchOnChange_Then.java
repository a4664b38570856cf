/*
 * Action of the touchOnChange rule: takes the issue that the condition stored under "i" and passes
 * it to IssueChangeImpl.touch together with the user in the issue's updatedBy link.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTouch_touchOnChange_Then implements Then {
  Rule rule;

  public IssueTouch_touchOnChange_Then(Rule rule) {
    super();
    this.rule = rule;
  }

  public void run(Map<String, Object> patternMatchFacts, WorkingMemory session) {
    // The key "i" must match the one written by the touchOnChange InstantWhen; the fact is cast
    // twice, once to read updatedBy and once as the touched issue.
    IssueChangeImpl.touch(AssociationSemantics.getToOne(DnqUtils.cast(patternMatchFacts.get("i"), "Issue"), "updatedBy"), DnqUtils.cast(patternMatchFacts.get("i"), "Issue"));
  }

  public Rule getRule() {
    return this.rule;
  }
}
