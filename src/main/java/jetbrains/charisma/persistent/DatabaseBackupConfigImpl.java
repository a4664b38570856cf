/*
 * Persistent-class logic for the database backup settings entity. On creation it fills a missing
 * backup location with the configured or default one. It also stores a default cron expression on
 * first read, reschedules the backup task and resolves the backup directory. getInstance returns
 * the entity held as a bean, while constructor creates a new one through the registered instance.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.SystemPropertyUtils;

public class DatabaseBackupConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DatabaseBackupConfig";

  /**
   * Registers this object as the handler for DatabaseBackupConfig, so constructor and lookups by
   * type find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity result = super._constructor(_entityType_);
    // Defaults are applied right at creation, so a new entity starts with a backup location
    // already set.
    checkDefaults(result);
    return result;
  }

  public void checkDefaults(Entity entity) {
    String currentBackupLocation = (String) PrimitiveAssociationSemantics.get(entity, "backupLocation", String.class, null);
    if (currentBackupLocation == null) {
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(entity, "DatabaseBackupConfig")).resetBackupLocationToDefault(entity);
    }
  }

  public void resetBackupLocationToDefault(Entity entity) {
    String location = ServiceLocator.getResolver().parseStringValue("database.backup.location");
    // A start that names none gives the "backup" folder under the store, where getBackupDirectory looks then.
    PrimitiveAssociationSemantics.set(entity, "backupLocation", (location != null ? location : new File(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation(), "backup").getAbsolutePath()), String.class);
  }

  public String getOrCreateCronExpression(Entity entity) {
    String result = (String) PrimitiveAssociationSemantics.get(entity, "cronExpression", String.class, null);
    // An empty or missing expression is replaced with 0 0 9 * * ? and saved. Read as seconds,
    // minutes, hours and so on, this fires every day at 9:00:00.
    if (StringUtils.isEmpty(result)) {
      result = "0 0 9 * * ?";
      PrimitiveAssociationSemantics.set(entity, "cronExpression", result, String.class);
    }
    return result;
  }

  /**
   * Only stores the expression; this method does not reschedule anything.
   */
  public void setCronExpression(String expression, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "cronExpression", expression, String.class);
  }

  public void rescheduleBackup(Entity entity) {
    CustomScheduleLiteral schedule = (CustomScheduleLiteral) ServiceLocator.getBean("AdministrativeTasks_CronDatabaseBackup_CustomSchedule");
    schedule.reschedule();
  }

  public File getBackupDirectory(Entity entity) {
    final String savedLocation = (String) PrimitiveAssociationSemantics.get(entity, "backupLocation", String.class, null);
    // System-property placeholders in the saved location are resolved, and an empty or missing
    // location falls back to backup. A relative result is taken under the store location, so
    // backup becomes the backup folder inside the store, while an absolute path is used as is.
    String backupDir = savedLocation != null && !savedLocation.isEmpty() ? SystemPropertyUtils.resolvePlaceholders(savedLocation) : "backup";
    File result = new File(backupDir);
    if (!result.isAbsolute()) {
      final PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      result = new File(store.getLocation(), backupDir);
    }
    return result;
  }

  public static Entity constructor() {
    return ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getInstance() {
    return (Entity) ServiceLocator.getBean("databaseBackupConfig");
  }
}
