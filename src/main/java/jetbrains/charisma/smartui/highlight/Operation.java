package jetbrains.charisma.smartui.highlight;

/**
 * How a piece of issue text is shown: as it is, highlighted as a search match, or cut out and
 * replaced by an ellipsis.
 */
public enum Operation {
  PLAIN,
  HIGHLIGHT,
  ELLIPSIS
}
