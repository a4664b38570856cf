/*
 * Chooses between two printers for an optional timestamp. A null value maps to index 0 and any
 * other value maps to index 1, and createPrinters lists them in that order.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter8732652380752096876 extends ConditionalDateTimePrinter {
  // Returns the index into the list built by createPrinters()
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    return 1;
  }
  protected List<DateTimePrinter> createPrinters() {
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(2);
    // This entry must stay at position 0 because only a null timestamp selects it, and every other
    // value uses position 1.
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanDateNotNull").getPrinter());
    return printers;
  }
}
