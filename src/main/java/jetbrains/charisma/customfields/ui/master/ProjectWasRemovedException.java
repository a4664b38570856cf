/*
 * A MasterException with a fixed message, thrown when the master's project has been removed.
 */
package jetbrains.charisma.customfields.ui.master;

public class ProjectWasRemovedException extends MasterException {
  public ProjectWasRemovedException() {
    super("Project was removed");
  }
}
