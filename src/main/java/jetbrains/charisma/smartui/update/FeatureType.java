/*
 * Names the page area a Feature announcement belongs to: issue list, single issue or
 * administration.
 */
package jetbrains.charisma.smartui.update;

public enum FeatureType {
  ISSUE_LIST,
  ISSUE,
  ADMIN
}
