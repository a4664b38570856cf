package jetbrains.mps.parser.runtime.lexer;

/**
 * Forward or backward cursor over the chars of a CharIterable.
 */
public interface CharIterator {
  boolean hasNext();

  char next();
}
