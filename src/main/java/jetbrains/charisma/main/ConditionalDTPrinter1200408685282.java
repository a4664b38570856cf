/*
 * Chooses one of ten printers for an optional timestamp by how far it lies from the current time.
 * The distance is measured with absMinus and tested against thresholds from one minute to two
 * years. The first threshold it falls under picks the index, and createPrinters lists the printers
 * in that same order. The bounds must stay ascending, and any new band needs a printer inserted at
 * the matching list position.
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

public class ConditionalDTPrinter1200408685282 extends ConditionalDateTimePrinter {
  // Returns the index into the list built by createPrinters()
  protected int getPrinterIndex(Long datetimeToFormat) {
    // A null timestamp maps to index 0 before any distance is computed.
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Only a distance below one minute, counted in minutes, yields index 1.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.minutes()), CompareType.LT, Period.minutes(1))) {
      return 1;
    }
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.hours()), CompareType.LT, Period.hours(1))) {
      return 2;
    }
    // For example, 3 hours away misses the one-hour bound and falls under twelve hours, so it gets
    // index 3.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.hours()), CompareType.LT, Period.hours(12))) {
      return 3;
    }
    // Only distances of at least twelve hours get here. For example, 20 hours away gives index 4.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.days()), CompareType.LT, Period.days(1))) {
      return 4;
    }
    // For example, 2 days away is not under one day but is under three days, so it gets index 5.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.days()), CompareType.LT, Period.days(3))) {
      return 5;
    }
    // For example, 9 days away is under two weeks, so it gets index 6.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.weeks()), CompareType.LT, Period.weeks(2))) {
      return 6;
    }
    // For example, 5 weeks away misses the two-week bound but is under two months, so it gets
    // index 7.
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.months()), CompareType.LT, Period.months(2))) {
      return 7;
    }
    if (DateTimeOperations.compare(DateTimeOperations.absMinus(System.currentTimeMillis(), datetimeToFormat, PeriodType.years()), CompareType.LT, Period.years(2))) {
      return 8;
    }
    // A distance of two years or more falls through every bound and gets the final printer.
    return 9;
  }
  protected List<DateTimePrinter> createPrinters() {
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(10);
    // The entry at position 0 pairs with the null case, and each later entry must sit at the index
    // its threshold returns.
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("momentsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("minutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursMinutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysHoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("weeksAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("monthsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("yearsAgoPrecise").getPrinter());
    return printers;
  }
}
