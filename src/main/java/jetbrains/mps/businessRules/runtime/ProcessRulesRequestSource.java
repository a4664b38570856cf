package jetbrains.mps.businessRules.runtime;

/**
 * What asked a working memory to run the rules.
 */
public enum ProcessRulesRequestSource {
  /**
   * An entity store session flushed or committed changes.
   */
  DNQ_SESSION_AFTER_FLUSH,
  /**
   * The schedule of a scheduled rule fired.
   */
  SCHEDULE
}
