// Stand-in for the regular expressions language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpOperations {
  private RegexpOperations() {
  }

  /**
   * Replaces every match of the pattern in the text with what the replacer gives for it, taken
   * literally. Null text stays null.
   */
  public static String replace(String text, Pattern pattern, Replacer replacer) {
    if (text == null) {
      return null;
    }
    Matcher matcher = pattern.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(matcher)));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }
}
