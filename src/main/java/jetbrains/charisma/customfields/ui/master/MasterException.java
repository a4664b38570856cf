package jetbrains.charisma.customfields.ui.master;

/**
 * A custom field wizard step cannot go on because something it works on is gone; the message is
 * shown to the user.
 */
public class MasterException extends Exception {
  public MasterException(String message) {
    super(message);
  }
}
