/*
 * Gives a notification kind a display value and a short alias.
 */
package jetbrains.charisma.persistence.user;

public interface NotificationHeader {
  String getValue();
  String getAlias();
}
