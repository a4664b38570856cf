/*
 * Pins the date-time operations to UTC for each test and resets them afterwards. Times in millis
 * are printed through named DateFormats formatters in English. The tests cover relative "ago"
 * output, gmail-style output that changes with the date's distance from today, fixed formats with
 * a parse back, and comparisons at a chosen field's precision. Null inputs print as a dash and
 * have their own comparison results.
 */
package jetbrains.charisma.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Date formatting and comparison as the templates use them: DateFormats entries, the conditional
 * printers behind them, the predefined formats and comparisons by CompareType.
 */
public class DateFormatsTest {
  private static final long MINUTE = 60 * 1000L;
  private static final long HOUR = 60 * MINUTE;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DAY = 24 * HOUR;

  @Before
  public void setUp() {
    // Output then doesn't depend on the machine's zone; tearDown passes null to undo it for later
    // tests.
    DateTimeOperations.withTimeZone(DateTimeZone.UTC);
  }

  @After
  public void tearDown() {
    DateTimeOperations.withTimeZone(null);
  }

  /**
   * time may be null; convert and print then yield the dash seen in the null cases.
   */
  private static String print(Long time, String format) {
    return DateTimeOperations.print(DateTimeOperations.convert(time, DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter(format), Locale.ENGLISH);
  }

  @Test
  public void relativeDates() {
    // Every offset is taken from this single value, so the expected wordings stay consistent with
    // one another.
    long now = System.currentTimeMillis();
    assertEquals("moments ago", print(now - 20 * 1000L, "optimal"));
    assertEquals("5 minutes ago", print(now - 5 * MINUTE, "optimal"));
    // 3 h 5 min prints both units, while 26 h becomes "1 day 2 hours" and 21 days is given in
    // weeks, but 10 days stays in days.
    assertEquals("3 hours 5 minutes ago", print(now - 3 * HOUR - 5 * MINUTE, "optimal"));
    assertEquals("1 day 2 hours ago", print(now - 26 * HOUR, "optimal"));
    assertEquals("10 days ago", print(now - 10 * DAY, "optimal"));
    assertEquals("3 weeks ago", print(now - 21 * DAY, "optimal"));
    assertEquals("—", print(null, "optimal"));
    String precise = print(now - 5 * MINUTE, "optimalPrecise");
    // optimalPrecise appends the HH:mm clock time in parentheses.
    assertEquals("5 minutes ago (" + new DateTime(now - 5 * MINUTE, DateTimeZone.UTC).toString("HH:mm") + ")", precise);
  }

  @Test
  public void gmailLike() {
    DateTime now = new DateTime(DateTimeZone.UTC);
    assertEquals(now.toString("HH:mm"), print(now.getMillis(), "gmailLike"));
    // Uses January 1, or January 2 if today is January 1, at 09:00. That date is in the current
    // year but never today, so it prints as "MMM dd".
    DateTime sameYear = now.withDayOfYear(now.getDayOfYear() == 1 ? 2 : 1).withHourOfDay(9);
    assertEquals(sameYear.toString("MMM dd", Locale.ENGLISH), print(sameYear.getMillis(), "gmailLike"));
    long old = new DateTime(2001, 3, 5, 14, 7, DateTimeZone.UTC).getMillis();
    // A date in an earlier year prints as "dd MMM yy"; the preposition variant prefixes "on".
    assertEquals("05 Mar 01", print(old, "gmailLike"));
    assertEquals("on 05 Mar 01", print(old, "gmailLikeWithPreposition"));
  }

  @Test
  public void absoluteFormats() {
    // 2024-03-05 14:07 UTC, used by every format below.
    long t = new DateTime(2024, 3, 5, 14, 7, DateTimeZone.UTC).getMillis();
    assertEquals("05 Mar 2024 14:07", print(t, "humanDateTime"));
    assertEquals("05 Mar 2024", print(t, "humanDate"));
    assertEquals("—", print(null, "humanDate"));
    assertEquals("05-03-2024", print(t, "releaseDateFormat"));
    assertEquals("Tue, 05 Mar 2024 14:07:00 UTC", DateTimeOperations.print(DateTimeOperations.convert(t, DateTimeZone.UTC), PredefinedFormats.rssDate(), null));
    // Parsing "05-03-2024" with releaseDateFormat gives midnight UTC of that day, as millis.
    Long parsed = DateTimeOperations.convert(DateTimeOperations.parseDateTime("05-03-2024", DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.UTC, null, null));
    assertEquals(Long.valueOf(new DateTime(2024, 3, 5, 0, 0, DateTimeZone.UTC).getMillis()), parsed);
  }

  @Test
  public void compareByType() {
    long morning = new DateTime(2024, 3, 5, 8, 0, DateTimeZone.UTC).getMillis();
    long evening = new DateTime(2024, 3, 5, 20, 0, DateTimeZone.UTC).getMillis();
    // 08:00 and 20:00 on the same day are equal at dayOfMonth precision but differ at
    // millisOfSecond.
    assertTrue(DateTimeOperations.compare(morning, CompareType.EQ, evening, DateTimeFieldType.dayOfMonth()));
    assertFalse(DateTimeOperations.compare(morning, CompareType.EQ, evening, DateTimeFieldType.millisOfSecond()));
    assertTrue(DateTimeOperations.compare(morning, CompareType.LT, evening, DateTimeFieldType.millisOfSecond()));
    assertFalse(DateTimeOperations.compare(morning, CompareType.valueOf("GT"), evening, DateTimeFieldType.millisOfSecond()));
    // Two nulls are equal, a value is unequal to null, and a value is not less than null.
    assertTrue(DateTimeOperations.compare(null, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()));
    assertTrue(DateTimeOperations.compare(morning, CompareType.NE, null, DateTimeFieldType.millisOfSecond()));
    assertFalse(DateTimeOperations.compare(morning, CompareType.LT, null, DateTimeFieldType.millisOfSecond()));
    // 10 days expressed in weeks is a 1-week period, so it equals weeks(1) and is less than
    // weeks(2).
    Period tenDays = DateTimeOperations.absMinus(morning, morning + 10 * DAY, PeriodType.weeks());
    assertTrue(DateTimeOperations.compare(tenDays, CompareType.EQ, Period.weeks(1)));
    assertTrue(DateTimeOperations.compare(tenDays, CompareType.LT, Period.weeks(2)));
  }
}
