package jetbrains.mps.businessRules.runtime;

/**
 * The condition of a rule: either instant (it matches changed facts, see AbstractInstantWhenImpl)
 * or on a schedule (see OnScheduleWhen).
 */
public interface When {
  Rule getRule();
}
