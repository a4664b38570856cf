package jetbrains.mps.parser.runtime.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text into words. Letters, digits and '_' run together into one WORD; every other
 * non-whitespace char is a PUNCTUATION word of its own; whitespace gives SPACE words.
 */
public class Tokenizer {
  private Tokenizer() {
  }

  /**
   * With joinSpaces a run of whitespace is one SPACE word, otherwise each whitespace char is its
   * own word (so a "\n" can be found by itself). With skipSpaces no SPACE words are returned at
   * all. A null text gives no words.
   */
  public static List<Word> toWords(String text, boolean joinSpaces, boolean skipSpaces) {
    List<Word> words = new ArrayList<Word>();
    if (text == null) {
      return words;
    }
    int length = text.length();
    int i = 0;
    while (i < length) {
      char c = text.charAt(i);
      int start = i;
      Word.Type type;
      if (isWordChar(c)) {
        type = Word.Type.WORD;
        while (i < length && isWordChar(text.charAt(i))) {
          i++;
        }
      } else if (Character.isWhitespace(c)) {
        type = Word.Type.SPACE;
        i++;
        if (joinSpaces) {
          while (i < length && Character.isWhitespace(text.charAt(i))) {
            i++;
          }
        }
      } else {
        type = Word.Type.PUNCTUATION;
        // a surrogate pair stays in one word
        i += (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1)) ? 2 : 1);
      }
      if (!(skipSpaces && type == Word.Type.SPACE)) {
        words.add(new Word(text.substring(start, i), type, start));
      }
    }
    return words;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
