package jetbrains.mps.parser.runtime.lexer;

import java.util.List;

/**
 * One token of an input text: a run of letters and digits, one whitespace char (or a run of them
 * when the tokenizer joins spaces), or one punctuation char. It remembers where it starts in the
 * text, so ranges of words map back to text offsets.
 */
public class Word {
  private final String word;
  private final Word.Type type;
  private final int startOffset;

  public Word(String word, Word.Type type, int startOffset) {
    this.word = word;
    this.type = type;
    this.startOffset = startOffset;
  }

  public String getWord() {
    return word;
  }

  public Word.Type getType() {
    return type;
  }

  public int getStartOffset() {
    return startOffset;
  }

  /**
   * Offset just past the last char of the word.
   */
  public int getEndOffset() {
    return startOffset + word.length();
  }

  public String toString() {
    return word;
  }

  /**
   * Joins the words from index from to the last one.
   */
  public static String toString(List<Word> words, int from) {
    return toString(words, from, words.size() - 1);
  }

  /**
   * Joins the words from index from to index to, both inclusive. Indices are clamped to the list;
   * an empty range gives "".
   */
  public static String toString(List<Word> words, int from, int to) {
    StringBuilder builder = new StringBuilder();
    for (int i = Math.max(0, from); i <= to && i < words.size(); i++) {
      builder.append(words.get(i).getWord());
    }
    return builder.toString();
  }

  public static enum Type {
    WORD, SPACE, PUNCTUATION
  }
}
