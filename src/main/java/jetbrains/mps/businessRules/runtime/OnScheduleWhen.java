package jetbrains.mps.businessRules.runtime;

/**
 * The condition of a scheduled rule. Each time the schedule fires, the action runs once for every
 * fact that findFacts gives, bound under getFactName().
 */
public interface OnScheduleWhen extends When {
  Iterable findFacts();

  String getFactName();
}
