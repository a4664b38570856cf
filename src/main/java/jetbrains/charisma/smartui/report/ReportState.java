/*
 * Lists the states a report can be in; isCollapsed is true only for CALCULATING and COLLAPSED, so
 * null gives false.
 */
package jetbrains.charisma.smartui.report;

public enum ReportState {

    CALCULATING,
    READY,
    COLLAPSED,
    DELETED,
    UNDEFINED,
    TOO_BIG,
    EXCEPTION;

    public static boolean isCollapsed(ReportState reportState) {
        return (reportState == ReportState.CALCULATING || reportState == ReportState.COLLAPSED);
    }

}
