package jetbrains.mps.baseLanguage.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadablePartial;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimePrinter;

/**
 * Prints a date-time with one of several printers, chosen by getPrinterIndex from the value. The
 * choice is made with the display zone as the current time zone, so that "the same day" means the
 * same day where the reader is.
 */
public abstract class ConditionalDateTimePrinter implements DateTimePrinter {
  private volatile List<DateTimePrinter> printers;

  public ConditionalDateTimePrinter() {
  }

  /**
   * The index into createPrinters() of the printer for the value; the value is null for no value.
   */
  protected abstract int getPrinterIndex(Long datetimeToFormat);

  protected abstract List<DateTimePrinter> createPrinters();

  private List<DateTimePrinter> getPrinters() {
    List<DateTimePrinter> res = printers;
    if (res == null) {
      res = createPrinters();
      printers = res;
    }
    return res;
  }

  /**
   * Joda hands printers the instant shifted by the display offset; this undoes the shift.
   */
  private DateTimePrinter choose(long shiftedInstant, int displayOffset, DateTimeZone displayZone) {
    DateTimeZone previous = DateTimeOperations.getCurrentTimeZone();
    DateTimeOperations.withTimeZone(displayZone);
    try {
      return getPrinters().get(getPrinterIndex(shiftedInstant - displayOffset));
    } finally {
      DateTimeOperations.withTimeZone(previous);
    }
  }

  public int estimatePrintedLength() {
    int max = 0;
    for (DateTimePrinter printer : getPrinters()) {
      max = Math.max(max, printer.estimatePrintedLength());
    }
    return max;
  }

  public void printTo(StringBuffer buf, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) {
    choose(instant, displayOffset, displayZone).printTo(buf, instant, chrono, displayOffset, displayZone, locale);
  }

  public void printTo(Writer out, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) throws IOException {
    choose(instant, displayOffset, displayZone).printTo(out, instant, chrono, displayOffset, displayZone, locale);
  }

  public void printTo(StringBuffer buf, ReadablePartial partial, Locale locale) {
    long instant = partial.toDateTime(null).getMillis();
    choose(instant, 0, DateTimeOperations.getCurrentTimeZone()).printTo(buf, partial, locale);
  }

  public void printTo(Writer out, ReadablePartial partial, Locale locale) throws IOException {
    long instant = partial.toDateTime(null).getMillis();
    choose(instant, 0, DateTimeOperations.getCurrentTimeZone()).printTo(out, partial, locale);
  }

  /**
   * Prints no value with the printer chosen for null, which is expected to print fixed text.
   */
  void printNullTo(StringBuffer buf, Locale locale) {
    DateTimePrinter printer = getPrinters().get(getPrinterIndex(null));
    if (printer instanceof ConditionalDateTimePrinter) {
      ((ConditionalDateTimePrinter) printer).printNullTo(buf, locale);
    } else {
      printer.printTo(buf, 0L, ISOChronology.getInstanceUTC(), 0, DateTimeZone.UTC, locale);
    }
  }
}
