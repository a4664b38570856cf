/*
 * Persistent logic for SharingSetting entities, which have no fields of their own here. run
 * registers the instance under "SharingSetting", and the static constructor looks up that
 * registered instance to create a new entity, so run must come first.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SharingSettingImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "SharingSetting";

  public SharingSettingImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected jetbrains.exodus.database.Entity _constructor(String _entityType_) {
    jetbrains.exodus.database.Entity __this__ = super._constructor(_entityType_);
    return __this__;
  }

  public static jetbrains.exodus.database.Entity constructor() {
    final jetbrains.exodus.database.Entity newEntity = ((SharingSettingImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    return newEntity;
  }

}
