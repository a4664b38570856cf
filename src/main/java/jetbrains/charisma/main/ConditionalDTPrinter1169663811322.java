/*
 * Chooses one of ten relative-age printers for an optional timestamp. Each check measures the
 * distance between now and the timestamp with absMinus and tests it against a rising threshold,
 * from one minute up to two years. The first check passed decides the index, so the checks must
 * stay in ascending order or a wider bound would hide a narrower one. The returned index selects
 * the printer at the same position in createPrinters, so the list order must match these checks.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1169663811322 extends ConditionalDateTimePrinter {
  // Returns the index into the list built by createPrinters()
  protected int getPrinterIndex(Long datetimeToFormat) {
    // A null timestamp is handled before any arithmetic and maps to the printer at position 0.
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Here the distance is counted in minutes, and anything under one minute gives index 1.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.minutes()), CompareType.LT, Period.minutes(1))) {
      return 1;
    }
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.hours()), CompareType.LT, Period.hours(1))) {
      return 2;
    }
    // This uses the same hour measure as the previous check with a wider bound. For example, 5
    // hours away fails the one-hour test and passes here, giving index 3.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.hours()), CompareType.LT, Period.hours(12))) {
      return 3;
    }
    // Only distances of 12 hours or more reach this check. For example, 18 hours away is still
    // under one day and gives index 4.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.days()), CompareType.LT, Period.days(1))) {
      return 4;
    }
    // For example, 2 days away fails the one-day test and passes this three-day test, giving index
    // 5.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.days()), CompareType.LT, Period.days(3))) {
      return 5;
    }
    // For example, 10 days away fails the three-day test but is under two weeks, giving index 6.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.weeks()), CompareType.LT, Period.weeks(2))) {
      return 6;
    }
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.months()), CompareType.LT, Period.months(2))) {
      return 7;
    }
    // For example, 14 months away fails the two-month test and passes this two-year test, giving
    // index 8.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.years()), CompareType.LT, Period.years(2))) {
      return 8;
    }
    // Any distance not under two years ends here with the last printer in the list.
    return 9;
  }
  protected List<DateTimePrinter> createPrinters() {
    // The capacity of 10 matches the indexes 0 to 9 returned by getPrinterIndex.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(10);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("momentsAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("minutesAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursMinutesAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysHoursAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("weeksAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("monthsAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("yearsAgo").getPrinter());
    return printers;
  }
}
