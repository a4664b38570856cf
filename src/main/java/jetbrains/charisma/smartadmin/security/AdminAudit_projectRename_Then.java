/*
 * Logs a project rename, pairing the name held before the change with the current one and showing
 * the short name in parentheses.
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

public class AdminAudit_projectRename_Then implements Then {
  Rule rule;

  public AdminAudit_projectRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // getOldValue on the transient entity yields the name before the change, and get yields the
    // new one. Renaming Alpha, with short name ALP, to Beta logs "renamed project Alpha (ALP) to
    // Beta".
    SecurityLog.info("renamed project " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<undefined>") + " (" + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null) + ") to " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<undefined>"));
  }

  public Rule getRule() {
    return rule;
  }
}
