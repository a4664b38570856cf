// Stand-in for the regular expressions language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;

/**
 * Gives the text that takes the place of the current match.
 */
public interface Replacer {
  String replace(Matcher matcher);
}
