package jetbrains.charisma.installation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the values of system properties (or, failing those, environment variables) in place of
 * the ${name} placeholders of a setting such as the backup location. Unknown names stay as they
 * are.
 */
public class SystemPropertyResolver {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

  private SystemPropertyResolver() {
  }

  public static String resolve(String value) {
    if (value == null) {
      return null;
    }
    Matcher m = PLACEHOLDER.matcher(value);
    StringBuffer result = new StringBuffer();
    while (m.find()) {
      String name = m.group(1);
      String replacement = System.getProperty(name);
      if (replacement == null) {
        replacement = System.getenv(name);
      }
      m.appendReplacement(result, Matcher.quoteReplacement((replacement == null ? m.group() : replacement)));
    }
    m.appendTail(result);
    return result.toString();
  }
}
