package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.database.Entity;

/**
 * A cell naming an issue.
 */
public interface IIssueIdCell extends ICell {
  Entity getIssue();
}
