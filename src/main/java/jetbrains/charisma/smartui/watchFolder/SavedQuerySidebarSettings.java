/*
 * Sidebar settings for a "Saved Searches" section that lists the user's saved queries and keeps
 * its expanded or collapsed state in the user profile's "savedSearchesExpanded" property.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

public class SavedQuerySidebarSettings extends WatchFolderSidebarSettings {

  public SavedQuerySidebarSettings(Entity explicitUser, boolean collapsible) {
    super("Saved Searches", explicitUser, collapsible);
  }

  @Override
  public Iterable<Entity> getWatchFolders() {
    return SavedQueryImpl.getSavedQueries(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    // Unboxes the stored Boolean, so the profile property is expected to be set.
    return (Boolean) PrimitiveAssociationSemantics.get(getUserProfile(), "savedSearchesExpanded", Boolean.class, null);
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    PrimitiveAssociationSemantics.set(getUserProfile(), "savedSearchesExpanded", Boolean.valueOf(value), Boolean.class);
  }

}
