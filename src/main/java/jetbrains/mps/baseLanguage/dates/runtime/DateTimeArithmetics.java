package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Adding periods to date-times and taking the period between two date-times. Date-times are
 * milliseconds since the epoch; null stays null.
 */
public class DateTimeArithmetics {
  private DateTimeArithmetics() {
  }

  /**
   * The date-time plus the period, counted in the current time zone, so that adding a day across a
   * daylight saving change keeps the wall-clock time.
   */
  public static Long plus(Long datetime, Period period) {
    if (datetime == null) {
      return null;
    }
    return new DateTime(datetime.longValue(), DateTimeOperations.getCurrentTimeZone()).plus(period).getMillis();
  }

  /**
   * The period from the second date-time to the first, in milliseconds; negative when the first
   * is earlier.
   */
  public static Period minus(Long datetime, Long other) {
    if (datetime == null || other == null) {
      return null;
    }
    return new Period(other.longValue(), datetime.longValue(), PeriodType.millis());
  }
}
