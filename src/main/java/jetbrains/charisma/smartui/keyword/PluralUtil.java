/*
 * Builds English plural forms of a noun from a small table of irregular words plus suffix rules,
 * and formats a count with the noun in singular or plural form.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class PluralUtil {
  /**
   * Irregular words, matched by exact case; "my" and "me" map to themselves.
   */
  private static final Map<String, String[]> DICTIONARY = MapSequence.fromMapAndKeysArray(new HashMap<String, String[]>(), new String[]{
      "my", "me", "child", "man", "woman"
  }).withValues(new String[][]{
      new String[]{"my"},
      new String[]{"me"},
      new String[]{"children"},
      new String[]{"men"},
      new String[]{"women"},
  });


  public static String[] getPlurals(String word) {
    if (word == null) {
      return null;
    }
    String[] res = PluralUtil.DICTIONARY.get(word);
    if (res != null) {
      return res;
    }
    // A consonant plus y becomes "ies" ("city" gives "cities"), while a vowel before y falls to
    // the last branch ("day" gives "days"). Branch order matters: "is" and "ices" are tested
    // before the plain "s" rule.
    if (word.endsWith("y") && (word.length() < 2 || "aeiouAEIOU".indexOf(word.charAt(word.length() - 2)) < 0)) {
      return new String[]{word.substring(0, word.length() - 1) + "ies"};
    } else if (word.endsWith("ex") || word.endsWith("ix")) {
      return new String[]{word.substring(0, word.length() - 2) + "ices", word + "es"};
    } else if (word.endsWith("ices") || word.endsWith("ies")) {
      return new String[]{word};
    } else if (word.endsWith("is")) {
      return new String[]{word.substring(0, word.length() - 2) + "es"};
    } else if (word.endsWith("s")) {
      return new String[]{word + "es"};
    } else {
      return new String[]{word + "s"};
    }
  }

  public static String format(String format, int count, String noun) {
    // A count of 1 keeps the noun, and any other count, zero included, takes the first plural. For
    // example, format("%d %s", 3, "index") gives "3 indices".
    String pluralized = ((count == 1) ? noun : getPlurals(noun)[0]);
    return String.format(format, count, pluralized);
  }
}
