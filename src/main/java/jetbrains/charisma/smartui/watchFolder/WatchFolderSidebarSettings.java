package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One side bar section of watch folders (tags or saved searches) of a user: its title, whether it
 * can be folded, whether it is open (kept in the user's profile), and its folders, pinned or not.
 */
public abstract class WatchFolderSidebarSettings {

  private final String name;
  private final Entity user;
  private final boolean collapsible;

  public WatchFolderSidebarSettings(String name, Entity explicitUser, boolean collapsible) {
    this.name = name;
    this.user = explicitUser;
    this.collapsible = collapsible;
  }

  public abstract Iterable<Entity> getWatchFolders();

  protected abstract boolean getPersistentExpanded();

  protected abstract void setPersistentExpanded(boolean value);

  /**
   * The folders the user shows in the side bar (pinned true) or has unpinned (pinned false).
   */
  public Iterable<Entity> getWatchFolders(boolean pinned) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity watchFolder : getWatchFolders()) {
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isNotUnpinned(user, watchFolder) == pinned) {
        result.add(watchFolder);
      }
    }
    return result;
  }

  public String getName() {
    return name;
  }

  public Entity getUser() {
    return user;
  }

  protected Entity getUserProfile() {
    return AssociationSemantics.getToOne(user, "profile");
  }

  public boolean isCollapsible() {
    return collapsible;
  }

  /**
   * A section that can't be folded is always open.
   */
  public boolean getExpanded() {
    return !collapsible || getPersistentExpanded();
  }

  public void setExpanded(boolean expanded) {
    if (collapsible) {
      setPersistentExpanded(expanded);
    }
  }
}
