package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.database.Entity;

/**
 * A value that belongs to one project, or to none (null).
 */
public interface ProjectContextual {
  Entity getMatchingProject();
}
