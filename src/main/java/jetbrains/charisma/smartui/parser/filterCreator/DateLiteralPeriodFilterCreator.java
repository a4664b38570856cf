/*
 * Wraps a parsed date literal in a DateLiteralPeriod so that the shared date-period filtering
 * applies to that literal.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.parser.date.DateLiteralPeriod;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;

public class DateLiteralPeriodFilterCreator extends DatePeriodFilterCreator<DateLiteralPeriod> {

  public DateLiteralPeriodFilterCreator(DateLiteral data) {
    super(new DateLiteralPeriod(data));
  }
}
