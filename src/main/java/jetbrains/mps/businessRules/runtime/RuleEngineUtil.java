package jetbrains.mps.businessRules.runtime;

/**
 * Tracks the working memory that is running rules on the current thread, so that changes made by
 * the rules themselves are added to it instead of starting another run.
 */
public class RuleEngineUtil {
  private static final ThreadLocal<WorkingMemory> CURRENT = new ThreadLocal<WorkingMemory>();

  private RuleEngineUtil() {
  }

  /**
   * Null when no rules are running on this thread.
   */
  public static WorkingMemory getCurrentWorkingMemory() {
    return CURRENT.get();
  }

  /*package*/ static void setCurrentWorkingMemory(WorkingMemory memory) {
    if (memory == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(memory);
    }
  }
}
