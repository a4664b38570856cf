package jetbrains.mps.baseLanguage.dates.runtime.table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.format.DateTimeFormatter;

/**
 * A table of named formatters. Each formatter is built once by createFormatter and then reused.
 */
public abstract class BaseFormatTable {
  private final Map<String, DateTimeFormatter> formatters = new ConcurrentHashMap<String, DateTimeFormatter>();

  public BaseFormatTable() {
  }

  /**
   * Builds the formatter with the given name, or returns null for a name the table does not have.
   */
  public abstract DateTimeFormatter createFormatter(String formatterName);

  /**
   * The formatter with the given name, or null if there is none. Entries may fetch other entries
   * while they are built, so this does not lock the table while building.
   */
  public DateTimeFormatter getFormatter(String formatterName) {
    DateTimeFormatter formatter = formatters.get(formatterName);
    if (formatter == null) {
      formatter = createFormatter(formatterName);
      if (formatter != null) {
        formatters.put(formatterName, formatter);
      }
    }
    return formatter;
  }
}
