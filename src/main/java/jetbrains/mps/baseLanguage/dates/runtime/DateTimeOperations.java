package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimePrinter;

/**
 * Operations on date-times held as milliseconds since the epoch (a Long, null for no value).
 * Rounding, comparing and periods are worked out in the current time zone: the zone set for this
 * thread by withTimeZone, else the default zone.
 */
public class DateTimeOperations {
  private static final ThreadLocal<DateTimeZone> CURRENT_ZONE = new ThreadLocal<DateTimeZone>();

  private DateTimeOperations() {
  }

  public static DateTimeZone getCurrentTimeZone() {
    DateTimeZone zone = CURRENT_ZONE.get();
    return (zone == null ? DateTimeZone.getDefault() : zone);
  }

  /**
   * Sets the current time zone of this thread; null goes back to the default zone.
   */
  public static void withTimeZone(DateTimeZone zone) {
    if (zone == null) {
      CURRENT_ZONE.remove();
    } else {
      CURRENT_ZONE.set(zone);
    }
  }

  public static boolean isNull(Long datetime) {
    return datetime == null;
  }

  public static boolean isNotNull(Long datetime) {
    return datetime != null;
  }

  /**
   * The date-time seen in the given zone (the current zone when null).
   */
  public static DateTime convert(Long datetime, DateTimeZone zone) {
    if (datetime == null) {
      return null;
    }
    return new DateTime(datetime.longValue(), (zone == null ? getCurrentTimeZone() : zone));
  }

  public static Long convert(DateTime datetime) {
    return (datetime == null ? null : datetime.getMillis());
  }

  public static Long convert(Calendar calendar) {
    return (calendar == null ? null : calendar.getTimeInMillis());
  }

  /**
   * The length of the period in milliseconds, with days as 24 hours; a period with months or years
   * has no fixed length and is refused.
   */
  public static Long convert(Period period) {
    return (period == null ? null : period.toStandardDuration().getMillis());
  }

  /**
   * Prints the date-time in its own zone. The locale, when given, overrides the formatter's.
   * A null date-time is printed by the formatter's conditional printer, which picks the printer for
   * no value; other formatters print nothing for it.
   */
  public static String print(DateTime datetime, DateTimeFormatter formatter, Locale locale) {
    DateTimeFormatter f = (locale == null ? formatter : formatter.withLocale(locale));
    if (datetime == null) {
      DateTimePrinter printer = f.getPrinter();
      if (printer instanceof ConditionalDateTimePrinter) {
        StringBuffer buf = new StringBuffer();
        ((ConditionalDateTimePrinter) printer).printNullTo(buf, f.getLocale());
        return buf.toString();
      }
      return "";
    }
    return f.print(datetime);
  }

  /**
   * Prints the date-time in the current zone.
   */
  public static String print(Long datetime, DateTimeFormatter formatter, Locale locale) {
    return print(convert(datetime, null), formatter, locale);
  }

  /**
   * Prints the date-time in the given zone (the current zone when null).
   */
  public static String print(Long datetime, DateTimeFormatter formatter, Locale locale, DateTimeZone zone) {
    return print(convert(datetime, zone), formatter, locale);
  }

  /**
   * Parses the text in the given zone and locale (the formatter's own when null). A pivot year, when
   * given, decides the century of two-digit years. Throws IllegalArgumentException for text that
   * does not match.
   */
  public static DateTime parseDateTime(String text, DateTimeFormatter formatter, DateTimeZone zone, Locale locale, Integer pivotYear) {
    DateTimeFormatter f = formatter.withZone(zone == null ? getCurrentTimeZone() : zone);
    if (locale != null) {
      f = f.withLocale(locale);
    }
    if (pivotYear != null) {
      f = f.withPivotYear(pivotYear);
    }
    return f.parseDateTime(text);
  }

  /**
   * The date-time rounded down to whole units of the field, for example to the start of its day
   * for dayOfMonth.
   */
  public static Long roundFloor(Long datetime, DateTimeFieldType field) {
    if (datetime == null) {
      return null;
    }
    return new DateTime(datetime.longValue(), getCurrentTimeZone()).property(field).roundFloorCopy().getMillis();
  }

  /**
   * The date-time rounded up to whole units of the field; a value already whole stays as it is.
   */
  public static Long roundCeiling(Long datetime, DateTimeFieldType field) {
    if (datetime == null) {
      return null;
    }
    return new DateTime(datetime.longValue(), getCurrentTimeZone()).property(field).roundCeilingCopy().getMillis();
  }

  /**
   * Compares two date-times to the precision of the field: with dayOfMonth, two times on the same
   * day are equal. Null equals only null, and no order holds when one side is null.
   */
  public static boolean compare(Long left, CompareType type, Long right, DateTimeFieldType precision) {
    if (left == null || right == null) {
      boolean bothNull = left == null && right == null;
      switch (type) {
        case EQ:
          return bothNull;
        case NE:
          return !(bothNull);
        default:
          return false;
      }
    }
    return type.holds(roundFloor(left, precision).compareTo(roundFloor(right, precision)));
  }

  /**
   * Compares two periods by the times they reach when added to now in the current zone.
   */
  public static boolean compare(Period left, CompareType type, Period right) {
    DateTime now = new DateTime(getCurrentTimeZone());
    return type.holds(now.plus(left).compareTo(now.plus(right)));
  }

  /**
   * The period between two date-times, whichever is earlier, in the fields of the period type; for
   * example 10 days in weeks is 1 week.
   */
  public static Period absMinus(Long left, Long right, PeriodType type) {
    if (left == null || right == null) {
      return null;
    }
    long from = Math.min(left.longValue(), right.longValue());
    long to = Math.max(left.longValue(), right.longValue());
    return new Period(from, to, type, ISOChronology.getInstance(getCurrentTimeZone()));
  }
}
