package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * Moves what a plug-in keeps for a user onto another user when the two are merged, before the
 * first one is removed.
 */
public interface UserMergeHandler {
  void handle(Entity from, Entity into);
}
