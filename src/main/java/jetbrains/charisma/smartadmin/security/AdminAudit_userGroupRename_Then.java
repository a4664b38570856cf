/*
 * Logs a user-group rename to the security log, giving the previous and the current name of the
 * group that the matching condition bound under "userGroup".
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

public class AdminAudit_userGroupRename_Then implements Then {
  Rule rule;

  public AdminAudit_userGroupRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The cast to TransientEntity is what getOldValue expects. Both name reads pass "All Users" as
    // the value to use when no name is present.
    SecurityLog.info("renamed userGroup " + (String)PrimitiveAssociationSemantics.getOldValue(((TransientEntity)DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup")), "name", String.class, "All Users") + " to " + (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup"), "name", String.class, "All Users"));
  }

  public Rule getRule() {
    return rule;
  }
}
