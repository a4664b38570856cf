package jetbrains.mps.baseLanguage.dates.runtime;

/**
 * How two date-time values are compared.
 */
public enum CompareType {
  LT,
  LE,
  EQ,
  NE,
  GE,
  GT;

  /**
   * Whether a comparison result (negative, zero or positive, as from compareTo) satisfies this type.
   */
  public boolean holds(int comparison) {
    switch (this) {
      case LT:
        return comparison < 0;
      case LE:
        return comparison <= 0;
      case EQ:
        return comparison == 0;
      case NE:
        return comparison != 0;
      case GE:
        return comparison >= 0;
      default:
        return comparison > 0;
    }
  }
}
