package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Persistent-class logic for Avatar entities: where the picture of a user is served from.
 */
public class AvatarImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Avatar";
  private static final String DEFAULT_PICTURE = "smartui/img/youPicture.gif";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * An uploaded picture (FileAvatar) is served as its persistent file; any other avatar falls back
   * to the default picture. The size is left to the page, which scales the image.
   */
  public String getAvatarUrl(Integer dimension, Entity avatar) {
    if (DnqUtils._instanceOf(avatar, "FileAvatar")) {
      Entity file = AssociationSemantics.getToOne(DnqUtils.cast(avatar, "FileAvatar"), "file");
      if (!(EntityOperations.equals(file, null))) {
        return UrlUtil.getPersistentFileUrl(file, null, null, true);
      }
    }
    return UrlUtil.getClasspathResourceUri(DEFAULT_PICTURE, true);
  }
}
