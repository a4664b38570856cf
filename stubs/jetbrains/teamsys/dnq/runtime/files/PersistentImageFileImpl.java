// Stand-in for the entity store's persistent files: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.fileupload.disk.DiskFileItem;

/** A stored image file. */
public class PersistentImageFileImpl extends PersistentFileImpl {
  private static final String __ENTITY_TYPE__ = "PersistentImageFile";

  public PersistentImageFileImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public boolean isImage(Entity entity) {
    return true;
  }

  public static Entity constructor(DiskFileItem content) {
    return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, __ENTITY_TYPE__);
  }
}
