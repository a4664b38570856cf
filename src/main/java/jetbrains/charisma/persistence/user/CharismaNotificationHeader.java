/*
 * Lists the kinds of notification, each with a display value and a short alias.
 * SendNotificationJob puts the alias into its job id and the value into the X-Charisma mail
 * header.
 */
package jetbrains.charisma.persistence.user;

public enum CharismaNotificationHeader implements NotificationHeader {
  CREATED_ISSUE("New", "CR_IS"),
  ASSIGN_ISSUE("Assign", "PL_IS"),
  ASSIGNED_ISSUE("Assigned", "AS_IS"),
  UPDATED_ISSUE("Updated", "UP_IS"),
  RESOLVED_ISSUE("Resolved", "RS_IS"),
  COMMENTED_ISSUE("Commented", "CM_IS"),
  /**
   * Shares the alias "CM_IS" with COMMENTED_ISSUE, so two jobs that differ only in these two
   * headers end up with the same job id.
   */
  REPLIED_COMMENT("Replied", "CM_IS"),
  OLD_ISSUE_COMPLAIN("Old, complain", "CP_IS"),
  OLD_ISSUE("Old", "OL_IS"),
  CREATED_ACTIVITY("Created activity", "CR_AC"),
  ISSUE_VOTE("Vote", "VT_IS"),
  ISSUE_TAGGED("Tagged", "TA_IS"),
  ISSUE_UNTAGGED("Untagged", "UT_IS"),
  ISSUE_NOTICE("Notice", "NT_IS"),
  IMPORT_STATUS("Import", "IM_ST"),
  BACKUP_STATUS("Backup", "BK_ST"),
  SIMPLE("Simple", "SM");

  String value;
  String alias;

  CharismaNotificationHeader(String value, String alias) {
    this.value = value;
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }

  @Override
  public String getValue() {
    return value;
  }
}
