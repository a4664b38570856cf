/*
 * Writes a security-log line after a project's leader changes, naming the project and the login of
 * its current leader.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_projectLeader_Then implements Then {
  Rule rule;

  public AdminAudit_projectLeader_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Reads the bound "project" fact. The fallbacks are "<undefined>" for the name and "<no user>"
    // when no leader is linked. For example: "... in project Alpha  to lead1", with two spaces
    // before "to".
    SecurityLog.info("changed user to notify about unassigned issues in project " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<undefined>") + "  to " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("project"), "Project"), "leader"), "login", String.class, "<no user>"));
  }

  public Rule getRule() {
    return rule;
  }
}
