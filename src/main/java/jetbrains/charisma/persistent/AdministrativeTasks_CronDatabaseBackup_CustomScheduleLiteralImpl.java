/*
 * Supplies the cron schedule for the CronDatabaseBackup rule. getCronExpression asks the
 * DatabaseBackupConfig class for the expression of the "databaseBackupConfig" bean entity,
 * creating one if needed.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdministrativeTasks_CronDatabaseBackup_CustomScheduleLiteralImpl extends CustomScheduleLiteral {
  /**
   * Looks up the bean entity's persistent class and calls getOrCreateCronExpression on that same
   * entity.
   */
  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "DatabaseBackupConfig")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("databaseBackupConfig")));
    }
  };

  public AdministrativeTasks_CronDatabaseBackup_CustomScheduleLiteralImpl() {
  }

  /**
   * The expression is recomputed on every call rather than cached, so a changed backup config is
   * read on the next call.
   */
  public String getCronExpression() {
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }
}
