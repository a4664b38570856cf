package jetbrains.mps.parser.runtime.lexer;

/**
 * View of another CharIterable with every char lower-cased, so lookups in lower-case keyed trees
 * ignore the case of the input.
 */
public class LowerCaseCharIterable implements CharIterable {
  private final CharIterable iterable;

  public LowerCaseCharIterable(CharIterable iterable) {
    this.iterable = iterable;
  }

  public CharIterator iterator() {
    return lowerCase(iterable.iterator());
  }

  public CharIterator reverseIterator() {
    return lowerCase(iterable.reverseIterator());
  }

  private static CharIterator lowerCase(final CharIterator i) {
    return new CharIterator() {
      public boolean hasNext() {
        return i.hasNext();
      }

      public char next() {
        return Character.toLowerCase(i.next());
      }
    };
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    CharIterator i = iterator();
    while (i.hasNext()) {
      builder.append(i.next());
    }
    return builder.toString();
  }
}
