/*
 * Builds Joda-Time formatters for named date and time styles on demand, choosing the style by an
 * exact string match on the requested name. Simple styles are fixed patterns or literal text.
 * Relative styles hand the instant to OffsetDateTimePrinter with a set of duration fields, and
 * several others delegate entirely to ConditionalDTPrinter classes. Composite styles, such as the
 * Precise ones, are assembled by asking the shared INSTANCE for other named formatters and joining
 * them with literals, so their output follows whatever those building blocks produce.
 */
package jetbrains.charisma.main;

import jetbrains.mps.baseLanguage.dates.runtime.OffsetDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.table.BaseFormatTable;

import org.joda.time.DurationFieldType;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateFormats extends BaseFormatTable {
  /**
   * Shared table used by callers and by createFormatter itself whenever a style is built from
   * other named styles.
   */
  public static DateFormats INSTANCE = new DateFormats();

  @Override
  public DateTimeFormatter createFormatter(String formatterName) {
    // Short month name, a space, then a zero-padded two-digit day; day 5 of the third month prints
    // as Mar 05 in an English locale.
    if ("date-no-year".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("MMM");

      builder.appendLiteral(" ");

      builder.appendPattern("dd");

      return builder.toFormatter();
    }
    // Same fields as date-no-year, prefixed by the literal on and a space.
    if ("date-no-year-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("on ");

      builder.appendPattern("MMM");

      builder.appendLiteral(" ");

      builder.appendPattern("dd");

      return builder.toFormatter();
    }
    // Day, short month and yy, the last two digits of the year, so a year ending in 07 prints 07.
    if ("date-with-yearOfCentury".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("dd");

      builder.appendLiteral(" ");

      builder.appendPattern("MMM");

      builder.appendLiteral(" ");

      builder.appendPattern("yy");

      return builder.toFormatter();
    }
    if ("date-with-yearOfCentury-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("on ");

      builder.appendPattern("dd");

      builder.appendLiteral(" ");

      builder.appendPattern("MMM");

      builder.appendLiteral(" ");

      builder.appendPattern("yy");

      return builder.toFormatter();
    }
    // Prints only an em dash, whatever instant it receives.
    if ("empty".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("—");

      return builder.toFormatter();
    }
    // Fixed text that ignores the instant, as do the other literal-only styles such as today,
    // yesterday and older.
    if ("momentsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("moments ago");

      return builder.toFormatter();
    }
    // The relative styles differ only in the DurationFieldType values passed to
    // OffsetDateTimePrinter: one field here, and two each for hoursMinutesAgo and daysHoursAgo.
    if ("minutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.minutes()));

      return builder.toFormatter();
    }
    // Hyphen-separated zero-padded day, numeric month and four-digit year, so day 7 of month 3
    // begins 07-03-.
    if ("releaseDateFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("dd");

      builder.appendLiteral("-");

      builder.appendPattern("MM");

      builder.appendLiteral("-");

      builder.appendPattern("yyyy");

      return builder.toFormatter();
    }
    if ("hoursMinutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.hours(), DurationFieldType.minutes()));

      return builder.toFormatter();
    }
    if ("hoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.hours()));

      return builder.toFormatter();
    }
    if ("daysHoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.days(), DurationFieldType.hours()));

      return builder.toFormatter();
    }
    if ("daysAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.days()));

      return builder.toFormatter();
    }
    if ("weeksAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.weeks()));

      return builder.toFormatter();
    }
    if ("monthsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.months()));

      return builder.toFormatter();
    }
    if ("yearsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.years()));

      return builder.toFormatter();
    }
    // All output comes from the conditional printer class, with nothing added around it. The same
    // holds for optimal, humanDateTime, humanDate, optimalPrecise and gmailLikeWithPreposition.
    if ("gmailLike".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter1219760505660());

      return builder.toFormatter();
    }
    if ("optimal".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter1169663811322());

      return builder.toFormatter();
    }
    // Passes hours, minutes and seconds, making it the only relative style with three fields.
    if ("secondsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new OffsetDateTimePrinter(DurationFieldType.hours(), DurationFieldType.minutes(), DurationFieldType.seconds()));

      return builder.toFormatter();
    }
    // 24-hour clock with zero padding, so 9:05 in the evening prints as 21:05.
    if ("humanTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("HH");

      builder.appendLiteral(":");

      builder.appendPattern("mm");

      return builder.toFormatter();
    }
    // The same fields as humanTime, with a leading at and a space.
    if ("humanTimeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("at ");

      builder.appendPattern("HH");

      builder.appendLiteral(":");

      builder.appendPattern("mm");

      return builder.toFormatter();
    }
    // Uses the full four-digit year, unlike the yy styles. The NotNull variants are fixed
    // patterns, while humanDate and humanDateTime go through conditional printers.
    if ("humanDateNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("dd");

      builder.appendLiteral(" ");

      builder.appendPattern("MMM");

      builder.appendLiteral(" ");

      builder.appendPattern("yyyy");

      return builder.toFormatter();
    }
    // Built from the humanDateNotNull and humanTime formatters of INSTANCE with a space between
    // them, so changing either of those branches changes this one too.
    if ("humanDateTimeNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("humanDateNotNull"));

      builder.appendLiteral(" ");

      builder.append(INSTANCE.getFormatter("humanTime"));

      return builder.toFormatter();
    }
    if ("humanDateTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter1203598860637());

      return builder.toFormatter();
    }
    if ("humanDate".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter8732652380752096876());

      return builder.toFormatter();
    }
    // Precise styles append an absolute part in parentheses to a relative one. For moments,
    // minutes, hours and hoursMinutes that part is humanTime only, for example moments ago
    // (21:05).
    if ("momentsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("momentsAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("minutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("minutesAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("hoursMinutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("hoursMinutesAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("hoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("hoursAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    // From days upward, the part in parentheses is humanDateTime, the conditional printer, not the
    // fixed humanDateTimeNotNull pattern.
    if ("daysAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("daysAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanDateTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("daysHoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("daysHoursAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanDateTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("weeksAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("weeksAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanDateTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("monthsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("monthsAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanDateTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    if ("yearsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(INSTANCE.getFormatter("yearsAgo"));

      builder.appendLiteral(" (");

      builder.append(INSTANCE.getFormatter("humanDateTime"));

      builder.appendLiteral(")");

      return builder.toFormatter();
    }
    // Unlike the other Precise styles, this one is not composed here; it delegates wholly to its
    // own conditional printer.
    if ("optimalPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter1200408685282());

      return builder.toFormatter();
    }
    if ("gmailLikeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.append(new ConditionalDTPrinter1169195721697961108());

      return builder.toFormatter();
    }
    // today, yesterday, lastWeek, earlierThisMonth, lastMonth and older print fixed English
    // labels, and nothing in this table chooses which label fits an instant.
    if ("today".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Today");

      return builder.toFormatter();
    }
    if ("yesterday".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Yesterday");

      return builder.toFormatter();
    }
    if ("lastWeek".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Last Week");

      return builder.toFormatter();
    }
    // EEEE prints the full day name, for example Monday in an English locale.
    if ("day-of-week".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendPattern("EEEE");

      return builder.toFormatter();
    }
    if ("earlierThisMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Earlier This Month");

      return builder.toFormatter();
    }
    if ("lastMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Last Month");

      return builder.toFormatter();
    }
    if ("older".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

      builder.appendLiteral("Older");

      return builder.toFormatter();
    }
    // Reached for any unrecognised or null name; the method returns null rather than throwing.
    return null;
  }
}
