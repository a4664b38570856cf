package jetbrains.charisma.maintenance;

import java.io.PrintWriter;

/**
 * CSV helpers for the browser usage and statistics exports.
 */
public class BrowserUsageExportUtil {
  private BrowserUsageExportUtil() {
  }

  /**
   * Writes value as one CSV field in double quotes, with inner quotes doubled; null is written as
   * an empty quoted field. Returns pw for chaining.
   */
  public static PrintWriter appendQuoted(PrintWriter pw, String value) {
    pw.append('"');
    if (value != null) {
      pw.append(value.replace("\"", "\"\""));
    }
    pw.append('"');
    return pw;
  }
}
