/*
 * Lifecycle states a report calculator reports through getState.
 */
package jetbrains.charisma.smartui.report;

public enum ReportCalculatorState {
  NEW,
  CALCULATING,
  READY,
  TOO_BIG,
  EXCEPTION
}
