/*
 * Walks the chars of a CharSequence in either direction with index cursors over the one stored
 * sequence, so each call to iterator or reverseIterator starts a fresh, independent cursor.
 */
package jetbrains.mps.parser.runtime.lexer;

/**
 * The chars of a CharSequence. A null sequence reads as empty.
 */
public class CharSequenceIterable implements CharIterable {
  private final CharSequence sequence;

  public CharSequenceIterable(CharSequence sequence) {
    this.sequence = (sequence == null ? "" : sequence);
  }

  public CharIterator iterator() {
    return new CharIterator() {
      private int index = 0;

      public boolean hasNext() {
        return index < sequence.length();
      }

      public char next() {
        return sequence.charAt(index++);
      }
    };
  }

  public CharIterator reverseIterator() {
    return new CharIterator() {
      // Starts at the last index; for an empty sequence this is -1, so hasNext is false from the
      // start.
      private int index = sequence.length() - 1;

      public boolean hasNext() {
        return index >= 0;
      }

      public char next() {
        return sequence.charAt(index--);
      }
    };
  }

  public String toString() {
    return sequence.toString();
  }
}
