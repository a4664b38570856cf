/*
 * Declares a field change that also reports whether a next and a previous change exist.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

public interface LegacyFieldChange extends IssueFieldChange {
    public static final String LOST_CHANGE = "LOST_CHANGE";

    public boolean hasNext();

    public boolean hasPrev();
}
