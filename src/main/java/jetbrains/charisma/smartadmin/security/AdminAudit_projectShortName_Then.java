/*
 * Logs a change of a project's short name, giving the project's current name and the short name
 * before and after.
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

public class AdminAudit_projectShortName_Then implements Then {
  Rule rule;

  public AdminAudit_projectShortName_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The old value comes from the transient entity's change tracking, and neither short-name read
    // supplies a fallback. For example, project Alpha moving from ALP to ALPH logs "changed
    // project Alpha short name from ALP to ALPH".
    SecurityLog.info("changed project " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<undefined>") + " short name from " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null) + " to " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null));
  }

  public Rule getRule() {
    return rule;
  }
}
