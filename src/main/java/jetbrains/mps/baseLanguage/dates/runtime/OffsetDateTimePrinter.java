/*
 * Formats a time as its distance from the current clock time, as a Joda printer. The printTo
 * methods all reduce to printOffset, which measures the period between the time and now in the
 * chosen zone, split into the fields given at construction. It writes the nonzero fields in that
 * order, with "ago" or "in".
 */
package jetbrains.mps.baseLanguage.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.ReadablePartial;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimePrinter;

/**
 * Prints how far a date-time is from now in the given fields, for example "2 hours 5 minutes ago"
 * or "in 3 days". Fields that come out as zero are left out, unless all of them do.
 */
public class OffsetDateTimePrinter implements DateTimePrinter {
  private final DurationFieldType[] fields;
  private final PeriodType periodType;

  public OffsetDateTimePrinter(DurationFieldType... fields) {
    // Cloned so later changes to the caller's array do not change what is printed or how the
    // period is split.
    this.fields = fields.clone();
    this.periodType = PeriodType.forFields(this.fields);
  }

  String printOffset(long instant, DateTimeZone zone) {
    long now = System.currentTimeMillis();
    // Measures from the earlier to the later time, so every field is zero or positive, and the
    // suffix restores the direction. For fields hours and minutes and a time 125 minutes back,
    // this gives 2 hours and 5 minutes, printed as "2 hours 5 minutes ago".
    Period period = new Period(Math.min(instant, now), Math.max(instant, now), periodType, ISOChronology.getInstance(zone));
    StringBuilder sb = new StringBuilder();
    for (DurationFieldType field : fields) {
      int value = period.get(field);
      if (value != 0) {
        append(sb, value, field);
      }
    }
    if (sb.length() == 0) {
      // Every field is zero here, so the last given field is printed with 0, as "0 minutes ago".
      append(sb, 0, fields[fields.length - 1]);
    }
    // A time equal to now counts as past.
    return (instant <= now ? sb.append(" ago").toString() : "in " + sb);
  }

  private static void append(StringBuilder sb, int value, DurationFieldType field) {
    // Field names are plural, for example "minutes".
    String name = field.getName();
    // A value of 1 drops the final letter, turning "minutes" into "1 minute".
    sb.append(sb.length() == 0 ? "" : " ").append(value).append(' ').append(value == 1 ? name.substring(0, name.length() - 1) : name);
  }

  public int estimatePrintedLength() {
    // A rough bound of 20 characters per field.
    return 20 * fields.length;
  }

  public void printTo(StringBuffer buf, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) {
    // Removes the display offset Joda adds to the instant, getting back the real time.
    buf.append(printOffset(instant - displayOffset, displayZone));
  }

  public void printTo(Writer out, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) throws IOException {
    out.write(printOffset(instant - displayOffset, displayZone));
  }

  public void printTo(StringBuffer buf, ReadablePartial partial, Locale locale) {
    // Fields missing from the partial are filled from the current time before it is measured in
    // the current zone.
    buf.append(printOffset(partial.toDateTime(null).getMillis(), DateTimeOperations.getCurrentTimeZone()));
  }

  public void printTo(Writer out, ReadablePartial partial, Locale locale) throws IOException {
    out.write(printOffset(partial.toDateTime(null).getMillis(), DateTimeOperations.getCurrentTimeZone()));
  }
}
