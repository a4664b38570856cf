/*
 * Trigger half of the CronDatabaseBackup rule: supplies the rule's facts and fact name. Its facts
 * are the DatabaseBackupConfig entities whose "isOn" property is true.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen implements OnScheduleWhen {
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Queries every DatabaseBackupConfig with "isOn" equal to true; the result is empty when backups
   * are switched off.
   */
  public Iterable findFacts() {
    return QueryOperations.query(null, "DatabaseBackupConfig", new PropertyEqual("isOn", true));
  }

  public String getFactName() {
    return "_NONAME_FACT_a0";
  }

}
