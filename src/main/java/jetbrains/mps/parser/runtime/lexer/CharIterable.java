package jetbrains.mps.parser.runtime.lexer;

/**
 * A run of chars that can be walked from either end. toString() gives the chars as a string.
 */
public interface CharIterable {
  CharIterator iterator();

  CharIterator reverseIterator();
}
