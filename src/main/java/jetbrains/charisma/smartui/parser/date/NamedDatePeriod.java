/*
 * Defines fixed periods counted back from the current moment. Each one is a calendar unit, an
 * offset from the current unit and a length in units. getUnitStart truncates now to the start of
 * the current day, week or month in the given time zone and then shifts it by the offset. getFrom
 * returns that start, and getTo adds the length to it. The private constructor makes the eight
 * constants the only instances, and compareTo orders them by their ordinal.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A period named by words and counted back from now: "today", "last week", "older"... Periods
 * sort in the order they are declared here, from the most recent.
 */
public class NamedDatePeriod extends DatePeriod implements Comparable<NamedDatePeriod> {
  /**
   * The arguments are ordinal, name, description, unit, offset and length. TODAY runs from today's
   * midnight to tomorrow's midnight.
   */
  public static final NamedDatePeriod TODAY = new NamedDatePeriod(0, "today", "today", Calendar.DAY_OF_MONTH, 0, 1);
  public static final NamedDatePeriod YESTERDAY = new NamedDatePeriod(1, "yesterday", "yesterday", Calendar.DAY_OF_MONTH, -1, 1);
  public static final NamedDatePeriod THIS_WEEK = new NamedDatePeriod(2, "this week", "since the start of this week", Calendar.WEEK_OF_YEAR, 0, 1);
  public static final NamedDatePeriod LAST_WEEK = new NamedDatePeriod(3, "last week", "the week before this one", Calendar.WEEK_OF_YEAR, -1, 1);
  public static final NamedDatePeriod TWO_WEEKS_AGO = new NamedDatePeriod(4, "two weeks ago", "two weeks before this one", Calendar.WEEK_OF_YEAR, -2, 1);
  public static final NamedDatePeriod THIS_MONTH = new NamedDatePeriod(5, "this month", "since the start of this month", Calendar.MONTH, 0, 1);
  public static final NamedDatePeriod LAST_MONTH = new NamedDatePeriod(6, "last month", "the month before this one", Calendar.MONTH, -1, 1);
  /**
   * It has the same start as LAST_MONTH, but length 0 makes getFrom null and getTo the start of
   * last month. So it covers everything before LAST_MONTH.
   */
  public static final NamedDatePeriod OLDER = new NamedDatePeriod(7, "older", "before last month", Calendar.MONTH, -1, 0);

  private static final List<NamedDatePeriod> ALL = Arrays.asList(TODAY, YESTERDAY, THIS_WEEK, LAST_WEEK, TWO_WEEKS_AGO, THIS_MONTH, LAST_MONTH, OLDER);
  /**
   * Unlike ALL, this list leaves out TWO_WEEKS_AGO.
   */
  private static final List<NamedDatePeriod> FILTER_PERIODS = Arrays.asList(TODAY, YESTERDAY, THIS_WEEK, LAST_WEEK, THIS_MONTH, LAST_MONTH, OLDER);

  /**
   * This is the position in declaration order, and only compareTo reads it.
   */
  private final int ordinal;
  private final String name;
  private final String description;
  private final int unit;
  private final int offset;
  /**
   * Length in units; 0 means open towards the past (the span ends where offset points).
   */
  private final int length;

  private NamedDatePeriod(int ordinal, String name, String description, int unit, int offset, int length) {
    this.ordinal = ordinal;
    this.name = name;
    this.description = description;
    this.unit = unit;
    this.offset = offset;
    this.length = length;
  }

  public static Iterable<NamedDatePeriod> getAll() {
    return ALL;
  }

  /**
   * The periods offered in the filter sidebar; they do not overlap.
   */
  public static Iterable<NamedDatePeriod> getFilterPeriods() {
    return FILTER_PERIODS;
  }

  /**
   * Takes the current moment in the given zone and clears the time of day. For weeks and months it
   * moves back to the unit's first day before applying the offset.
   */
  private Calendar getUnitStart(TimeZone timeZone) {
    Calendar calendar = new GregorianCalendar(timeZone);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    if (unit == Calendar.WEEK_OF_YEAR) {
      // If the chosen first day lands after the current moment, the start is moved back one week
      // so that the current week contains now.
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
      if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
      }
    } else if (unit == Calendar.MONTH) {
      // The time fields are already cleared, so this is midnight of the 1st.
      calendar.set(Calendar.DAY_OF_MONTH, 1);
    }
    // The offset comes after truncation, so LAST_MONTH on March 31 goes March 1 to February 1. It
    // never lands on a day that the month lacks.
    calendar.add(unit, offset);
    return calendar;
  }

  public Long getFrom(TimeZone timeZone) {
    // Only OLDER has length 0, which marks a period that is open towards the past.
    return (length == 0 ? null : getUnitStart(timeZone).getTimeInMillis());
  }

  public Long getTo(TimeZone timeZone) {
    Calendar calendar = getUnitStart(timeZone);
    // For THIS_WEEK this is the start of next week; for OLDER, length 0 leaves the start itself.
    calendar.add(unit, length);
    return calendar.getTimeInMillis();
  }

  public String getName(TimeZone timeZone) {
    return name;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public int compareTo(NamedDatePeriod that) {
    // Ordinals run from 0 to 7, so the difference cannot overflow, and TODAY sorts before OLDER.
    return ordinal - that.ordinal;
  }

  public String toString() {
    return name;
  }
}
