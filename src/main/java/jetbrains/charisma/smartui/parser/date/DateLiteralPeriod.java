/*
 * Turns a parsed date literal into a half-open span whose length is the literal's finest typed
 * part. getPrecision finds that part from the fields the literal leaves at -1. getStart truncates
 * the literal's moment to the beginning of that part. getTo then adds one unit of the precision to
 * that start. Equality and hashing use the precision and the start, computed in the server's
 * default time zone.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.Calendar;
import java.util.TimeZone;

import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;

/**
 * The period a typed date literal names, as long as its least significant typed part: "2010" is
 * the whole year, "2010-03" the month, "2010-03-05" the day, "2010-03-05T10" the hour.
 */
public class DateLiteralPeriod extends DatePeriod {
  private final DateLiteral literal;

  public DateLiteralPeriod(DateLiteral literal) {
    this.literal = literal;
  }

  public DateLiteral getLiteral() {
    return literal;
  }

  /**
   * Checks from seconds upward, and the first field that is present wins. A missing part is -1, so
   * for "2010-03" the day, hour, minute and second are -1 and the result is MONTH.
   */
  private int getPrecision() {
    if (literal.getSecond() != -1) {
      return Calendar.SECOND;
    }
    if (literal.getMinute() != -1) {
      return Calendar.MINUTE;
    }
    if (literal.getHour() != -1) {
      return Calendar.HOUR_OF_DAY;
    }
    if (literal.getDay() != -1) {
      return Calendar.DAY_OF_MONTH;
    }
    if (literal.getMonth() != -1) {
      return Calendar.MONTH;
    }
    return Calendar.YEAR;
  }

  private Calendar getStart(TimeZone timeZone) {
    Calendar calendar = literal.toCalendar(timeZone);
    calendar.set(Calendar.MILLISECOND, 0);
    int precision = getPrecision();
    // The arrays are paired: fields[i] is the field just finer than precisions[i]. Once the
    // precision is met, that field and every later one are reset. For DAY_OF_MONTH the loop resets
    // hour, minute and second. For SECOND nothing matches, and only the milliseconds are cleared.
    int[] fields = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    int[] precisions = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
    boolean clear = false;
    for (int i = 0; i < fields.length; i++) {
      if (precisions[i] == precision) {
        clear = true;
      }
      if (clear) {
        // getActualMinimum is 0 for MONTH (January) and 1 for DAY_OF_MONTH, so "2010" starts at
        // 2010-01-01 00:00:00.
        calendar.set(fields[i], calendar.getActualMinimum(fields[i]));
      }
    }
    return calendar;
  }

  public Long getFrom(TimeZone timeZone) {
    return getStart(timeZone).getTimeInMillis();
  }

  public Long getTo(TimeZone timeZone) {
    Calendar calendar = getStart(timeZone);
    // For "2010-03" this moves 2010-03-01 00:00 to 2010-04-01 00:00, the exclusive end.
    calendar.add(getPrecision(), 1);
    return calendar.getTimeInMillis();
  }

  public String getName(TimeZone timeZone) {
    return literal.getSuggestion(timeZone);
  }

  public String getDescription() {
    return literal.getFormat();
  }

  public boolean equals(Object o) {
    if (!(o instanceof DateLiteralPeriod)) {
      return false;
    }
    DateLiteralPeriod that = (DateLiteralPeriod) o;
    // "2010" and "2010-01" share a start but differ in precision, so they are not equal.
    return getPrecision() == that.getPrecision() && getFrom(TimeZone.getDefault()).equals(that.getFrom(TimeZone.getDefault()));
  }

  public int hashCode() {
    // Only the start is hashed; this is consistent with equals, because equal periods share a
    // start.
    return getFrom(TimeZone.getDefault()).hashCode();
  }
}
