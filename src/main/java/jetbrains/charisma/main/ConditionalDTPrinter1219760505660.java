/*
 * Chooses one of four printers for an optional timestamp by matching it against the current clock.
 * getPrinterIndex yields a position, and createPrinters must list the printers in that same order.
 * The day test runs before the year test.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1219760505660 extends ConditionalDateTimePrinter {
  // Returns the index into the list built by createPrinters()
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // This test runs first, so a timestamp equal to now on dayOfMonth takes index 1 before the
    // broader year test is tried.
    if (DateTimeOperations.compare(datetimeToFormat, CompareType.valueOf("EQ"), System.currentTimeMillis(), DateTimeFieldType.dayOfMonth())) {
      return 1;
    }
    // Reached only when the day test fails, so a match on yearOfEra alone gives index 2 and
    // everything else gives 3.
    if (DateTimeOperations.compare(datetimeToFormat, CompareType.valueOf("EQ"), System.currentTimeMillis(), DateTimeFieldType.yearOfEra())) {
      return 2;
    }
    return 3;
  }
  protected List<DateTimePrinter> createPrinters() {
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(4);
    // Position 0 belongs to the null case and must remain first.
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanTime").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-no-year").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury").getPrinter());
    return printers;
  }
}
