package jetbrains.charisma.admin;

import jetbrains.exodus.database.Entity;

/**
 * A link to import between two existing issues.
 */
public interface IssueLinkStub {
  Entity getType();

  Entity getSource();

  Entity getTarget();
}
