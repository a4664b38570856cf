package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formats that need no table entry.
 */
public class PredefinedFormats {
  private static final DateTimeFormatter DEFAULT = DateTimeFormat.mediumDateTime();
  private static final DateTimeFormatter RSS = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.US);

  private PredefinedFormats() {
  }

  /**
   * The medium date and time style of the locale, for example "Mar 5, 2024 2:07:00 PM" in English.
   */
  public static DateTimeFormatter defaultFormat() {
    return DEFAULT;
  }

  /**
   * RFC 822 dates as RSS uses them, in English whatever the locale, for example
   * "Tue, 05 Mar 2024 14:07:00 UTC".
   */
  public static DateTimeFormatter rssDate() {
    return RSS;
  }
}
