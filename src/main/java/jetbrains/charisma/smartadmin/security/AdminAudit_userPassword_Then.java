/*
 * Logs a password change for the User bound as "user". It compares that user with the entity
 * returned by CurrentUserResidence.getResident, so that changing one's own password is logged
 * differently from changing another user's.
 */
package jetbrains.charisma.smartadmin.security;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_userPassword_Then implements Then {
  Rule rule;

  public AdminAudit_userPassword_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    Entity who = CurrentUserResidence.getResident();
    // When the two are equal the entry is just "changed password". Otherwise the target's visible
    // name with login, taken from its UserImpl persistent class, is appended.
    if (safeEquals(who, DnqUtils.cast(namedFacts.get("user"), "User"))) {
      SecurityLog.info("changed password");
    } else {
      SecurityLog.info("changed password for user " + ((UserImpl)DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("user"), "User"), "User")).getVisibleNameWithLogin(DnqUtils.cast(namedFacts.get("user"), "User")));
    }
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Null-tolerant equality: two nulls count as equal, and a null first argument never equals a
   * non-null second.
   */
  private static boolean safeEquals(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }
}
