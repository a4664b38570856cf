package jetbrains.mps.businessRules.runtime;

/**
 * When an instant rule is matched against the changed facts.
 */
public enum InstantWhenType {
  /**
   * After the entity store session flushed or committed its changes.
   */
  DNQ_AFTER_FLUSH
}
