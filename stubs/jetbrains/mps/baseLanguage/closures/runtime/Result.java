// Stand-in for the closures language runtime: written from this project's callers.
package jetbrains.mps.baseLanguage.closures.runtime;

/**
 * How a block ended: with no value, or with a value of type R. X is the type of what the block
 * may pass on otherwise; callers here only meet the two plain outcomes.
 */
public class Result<R, X> {
  public enum Outcome {
    RETURN_VOID,
    RETURN_VALUE
  }

  private final Outcome outcome;
  private final R value;

  public Result(Outcome outcome, R value) {
    this.outcome = outcome;
    this.value = value;
  }

  public Outcome getOutcome() {
    return outcome;
  }

  public R getValue() {
    return value;
  }
}
