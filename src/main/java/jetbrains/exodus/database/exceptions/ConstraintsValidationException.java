/*
 * Collects one or more broken data rules into one exception. The message puts a fixed header
 * before each cause's message, and the causes are kept in a list of their own so callers can walk
 * them.
 */
package jetbrains.exodus.database.exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Thrown when a flush finds broken data rules; it holds every broken rule as a cause.
 */
public class ConstraintsValidationException extends EntityStoreException {

  private final List<DataIntegrityViolationException> causes;

  public ConstraintsValidationException(DataIntegrityViolationException cause) {
    // A single cause is wrapped in a one-element list, so both constructors build the message and
    // store the causes the same way.
    this(singleton(cause));
  }

  public ConstraintsValidationException(Collection<? extends DataIntegrityViolationException> causes) {
    super(buildMessage(causes));
    // The causes are copied, so later changes to the caller's collection don't reach this
    // exception.
    this.causes = new ArrayList<DataIntegrityViolationException>(causes);
  }

  private static List<DataIntegrityViolationException> singleton(DataIntegrityViolationException cause) {
    List<DataIntegrityViolationException> result = new ArrayList<DataIntegrityViolationException>();
    result.add(cause);
    return result;
  }

  private static String buildMessage(Collection<? extends DataIntegrityViolationException> causes) {
    StringBuilder sb = new StringBuilder("Constraints validation failed:");
    for (DataIntegrityViolationException c : causes) {
      // Each message is followed by a semicolon. For example, causes with messages a and b give
      // "Constraints validation failed: a; b;".
      sb.append(' ').append(c.getMessage()).append(';');
    }
    return sb.toString();
  }

  public Iterable<DataIntegrityViolationException> getCauses() {
    return causes;
  }
}
