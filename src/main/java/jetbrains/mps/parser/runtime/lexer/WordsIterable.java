/*
 * Exposes a slice of a list of Word tokens as a run of characters, from an offset in a start token
 * up to an exclusive offset in a stop token. The constructor clamps the token indices to the list
 * and the offsets to the word lengths, so the iterators and toString can index without further
 * checks. The forward and reverse iterators each keep a token index and an offset, and after every
 * step call normalize to skip words they have used up and empty words. Example: words "ab", "",
 * "cd" with start 0 at offset 1 and stop 2 at offset 1 yield 'b' then 'c'.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.lang.StringUtils;

public class WordsIterable implements CharIterable {
  private final List<Word> words;
  private final int startToken;
  private final int stopToken;
  /**
   * Exclusive end position inside stopToken; offsetInStartToken is the inclusive start inside
   * startToken.
   */
  private final int offsetInStopToken;
  private final int offsetInStartToken;

  public WordsIterable(List<Word> words, int startToken, int stopToken) {
    this(words, startToken, stopToken, -1);
  }

  public WordsIterable(List<Word> words, int startToken, int stopToken, int offsetInStopToken) {
    this(words, startToken, -1, stopToken, offsetInStopToken);
  }

  public WordsIterable(List<Word> words, int startToken, int offsetInStartToken, int stopToken, int offsetInStopToken) {
    this.words = words;
    this.startToken = Math.max(0, startToken);
    // With an empty list stopToken becomes -1 while startToken is 0, so every loop and hasNext
    // below sees an empty range.
    this.stopToken = Math.min(ListSequence.fromList(words).count() - 1, stopToken);
    if (ListSequence.fromList(words).isNotEmpty()) {
      // An offset that is negative or past the word's length falls back to 0, the start of the
      // word; the four-argument constructor passes -1 to get this.
      if (offsetInStartToken >= 0 && offsetInStartToken <= ListSequence.fromList(words).getElement(this.startToken).getWord().length()) {
        this.offsetInStartToken = offsetInStartToken;
      } else {
        this.offsetInStartToken = 0;
      }
      if (offsetInStopToken >= 0 && offsetInStopToken <= ListSequence.fromList(words).getElement(this.stopToken).getWord().length()) {
        this.offsetInStopToken = offsetInStopToken;
      } else {
        // The default, -1 from the shorter constructors, means "to the end of the stop word".
        this.offsetInStopToken = ListSequence.fromList(words).getElement(this.stopToken).getWord().length();
      }
    } else {
      this.offsetInStartToken = 0;
      this.offsetInStopToken = 0;
    }
  }

  public CharIterator iterator() {
    return new WordsIterable.Iterator();
  }

  public CharIterator reverseIterator() {
    return new WordsIterable.ReverseIterator();
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (int token = startToken; token <= stopToken; token++) {
      String word = ListSequence.fromList(words).getElement(token).getWord();
      if (token == startToken) {
        word = StringUtils.substring(word, offsetInStartToken);
      }
      if (token == stopToken) {
        // Re-reads the untrimmed word so offsetInStopToken still counts from the word's start;
        // when start and stop are the same token this keeps both offsets, e.g. "hello" with
        // offsets 1 and 3 gives "el".
        word = StringUtils.substring(ListSequence.fromList(words).getElement(token).getWord(), (token == startToken ? offsetInStartToken : 0), offsetInStopToken);
      }
      builder.append(word);
    }
    return builder.toString();
  }

  private class Iterator implements CharIterator {
    private int token;
    private int nextOffset;

    public Iterator() {
      token = WordsIterable.this.startToken;
      this.nextOffset = WordsIterable.this.offsetInStartToken;
      // Needed before the first hasNext, in case the start offset sits at the end of its word or
      // the start word is empty.
      this.normalize();
    }

    public char next() {
      char c = ListSequence.fromList(WordsIterable.this.words).getElement(this.token).getWord().charAt(this.nextOffset);
      this.nextOffset++;
      this.normalize();
      return c;
    }

    public boolean hasNext() {
      // Past the stop token normalize leaves token at stopToken + 1, which makes this false.
      return token < WordsIterable.this.stopToken || token == WordsIterable.this.stopToken && nextOffset < WordsIterable.this.offsetInStopToken;
    }

    private void normalize() {
      List<Word> w = WordsIterable.this.words;
      // Stops once token passes stopToken, so it never reads a word outside the range.
      while (token <= WordsIterable.this.stopToken && nextOffset >= ListSequence.fromList(w).getElement(token).getWord().length()) {
        nextOffset = 0;
        token++;
      }
    }
  }

  private class ReverseIterator implements CharIterator {
    private int token;
    private int nextOffset;

    public ReverseIterator() {
      token = WordsIterable.this.stopToken;
      // Minus one because offsetInStopToken is exclusive; the first character returned is the last
      // one inside the range.
      this.nextOffset = WordsIterable.this.offsetInStopToken - 1;
      this.normalize();
    }

    public char next() {
      char c = ListSequence.fromList(WordsIterable.this.words).getElement(this.token).getWord().charAt(this.nextOffset);
      this.nextOffset--;
      this.normalize();
      return c;
    }

    public boolean hasNext() {
      return token > WordsIterable.this.startToken || token == WordsIterable.this.startToken && nextOffset >= WordsIterable.this.offsetInStartToken;
    }

    private void normalize() {
      List<Word> w = WordsIterable.this.words;
      // May leave token at startToken - 1 with a negative offset, which hasNext reports as
      // exhausted.
      while (token >= WordsIterable.this.startToken && nextOffset < 0) {
        token--;
        if (token >= WordsIterable.this.startToken) {
          nextOffset = ListSequence.fromList(w).getElement(token).getWord().length() - 1;
        }
      }
    }
  }
}
