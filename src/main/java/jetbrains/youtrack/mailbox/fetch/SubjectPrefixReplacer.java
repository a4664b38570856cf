/*
 * Replaces every match with an empty string, so the matched text is deleted.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.regex.Matcher;

import jetbrains.mps.baseLanguage.regexp.runtime.Replacer;

public class SubjectPrefixReplacer implements Replacer {
  public SubjectPrefixReplacer() {
  }

  public String replace(Matcher matcher) {
    return "";
  }
}
