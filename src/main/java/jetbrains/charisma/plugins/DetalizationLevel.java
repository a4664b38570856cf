package jetbrains.charisma.plugins;

/**
 * How much a field value renderer shows: PRIMITIVE is the plain text that parses back (logins,
 * raw numbers), BASIC the usual short form, FULL the most readable one (full names, dates).
 */
public enum DetalizationLevel {
  PRIMITIVE,
  BASIC,
  FULL
}
