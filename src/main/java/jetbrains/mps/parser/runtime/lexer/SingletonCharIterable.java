/*
 * Yields one char once per cursor; reverseIterator hands out a forward cursor because one char
 * reads the same both ways.
 */
package jetbrains.mps.parser.runtime.lexer;

/**
 * Exactly one char, the same in both directions.
 */
public class SingletonCharIterable implements CharIterable {
  private final char c;

  public SingletonCharIterable(char c) {
    this.c = c;
  }

  public CharIterator iterator() {
    return new CharIterator() {
      private boolean done = false;

      public boolean hasNext() {
        return !done;
      }

      // A call after the first still returns c, so callers must check hasNext.
      public char next() {
        done = true;
        return c;
      }
    };
  }

  public CharIterator reverseIterator() {
    return iterator();
  }

  public String toString() {
    return String.valueOf(c);
  }
}
