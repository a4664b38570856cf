package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.format.DateTimeFormatter;

/**
 * A formatter written in place, where a template names no entry of a format table.
 */
public abstract class InlineDateFormatter {
  public InlineDateFormatter() {
  }

  public abstract DateTimeFormatter createFormatter();
}
