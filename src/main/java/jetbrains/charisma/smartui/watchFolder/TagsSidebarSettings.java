/*
 * A side bar section over the current user's tags. Its expanded or collapsed state is kept in the
 * user profile's tagsExpanded flag.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;

/**
 * Side bar section titled "Tags" listing the user's own tags and those shared with the user.
 */
public class TagsSidebarSettings extends WatchFolderSidebarSettings {

  public TagsSidebarSettings(Entity explicitUser) {
    super("Tags", explicitUser, true);
  }

  @Override
  public Iterable<Entity> getWatchFolders() {
    return IssueTagImpl.getTags(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    // A missing flag (null) reads as collapsed, because only Boolean.TRUE counts as expanded.
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(getUserProfile(), "tagsExpanded", Boolean.class, null));
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    PrimitiveAssociationSemantics.set(getUserProfile(), "tagsExpanded", Boolean.valueOf(value), Boolean.class);
  }
}
