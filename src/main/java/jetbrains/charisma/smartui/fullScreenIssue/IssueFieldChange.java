/*
 * Declares a read-only view of one changed issue field. It exposes the field's name, its previous
 * and next values as single strings or sequences, whether anything or anything visible changed,
 * and a custom presentation. The constants are marker strings for added, removed, unchanged and
 * single values, a delimiter, and text for a lost change.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IssueFieldChange {
    public static final String ADDED = "added-value";
    public static final String REMOVED = "removed-value";
    public static final String UNCHANGED = "unchaged-value";
    public static final String SINGLE = "single-value";
    public static final String LOST_CHANGE_PRESENTATION = "<lost change>";
    public static final String DELIMITER = "value-delimiter";

    public boolean hasChanges();

    public boolean hasVisibleChanges();

    @NotNull
    public String getFieldName();

    /**
     * getPreviousValue and getNextValue may return null, while getFieldName may not.
     */
    @Nullable
    public String getPreviousValue();

    public Iterable<String> getPreviousValues();

    @Nullable
    public String getNextValue();

    public Iterable<String> getNextValues();

    public String getCustomFieldChangePresenation();

  }
