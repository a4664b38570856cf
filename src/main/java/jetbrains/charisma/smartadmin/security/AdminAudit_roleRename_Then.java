/*
 * Writes a security-log entry when a role's name changes, giving the name before the change and
 * the current name of the role that the rule runtime binds under the key "role".
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_roleRename_Then implements Then {
  Rule rule;

  public AdminAudit_roleRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // getOldValue takes a TransientEntity, hence the extra cast. Both reads pass "<no role>" as
    // the value to use in place of a missing name.
    SecurityLog.info("renamed role " + (String)PrimitiveAssociationSemantics.getOldValue(((TransientEntity)DnqUtils.cast(namedFacts.get("role"), "Role")), "name", String.class, "<no role>") + " to " + (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("role"), "Role"), "name", String.class, "<no role>"));
  }

  public Rule getRule() {
    return rule;
  }
}
