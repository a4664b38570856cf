/*
 * Chooses one of four printers for an optional timestamp by comparing it with the current clock.
 * getPrinterIndex returns a position and createPrinters builds the list in that same order, so
 * both methods must keep their positions in step. Checks run from the narrowest match to the
 * widest.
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

public class ConditionalDTPrinter1169195721697961108 extends ConditionalDateTimePrinter {
  // Returns the index into the list built by createPrinters()
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // This check comes before the year check so that a timestamp matching now on dayOfMonth takes
    // index 1 and never reaches the year-only case.
    if (DateTimeOperations.compare(datetimeToFormat, CompareType.valueOf("EQ"), System.currentTimeMillis(), DateTimeFieldType.dayOfMonth())) {
      return 1;
    }
    // Reached only after the day check fails, so a year match alone gives index 2 and anything
    // older or newer falls through to 3.
    if (DateTimeOperations.compare(datetimeToFormat, CompareType.valueOf("EQ"), System.currentTimeMillis(), DateTimeFieldType.yearOfEra())) {
      return 2;
    }
    return 3;
  }
  protected List<DateTimePrinter> createPrinters() {
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(4);
    // Position 0 serves a null timestamp, so this entry must stay first.
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanTimeWithPreposition").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-no-year-withPreposition").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury-withPreposition").getPrinter());
    return printers;
  }
}
