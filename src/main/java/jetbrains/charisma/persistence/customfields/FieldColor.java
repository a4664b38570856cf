/*
 * Pair of strings for a field's foreground and background colors, built on MultiTuple._2. fg and
 * bg read slots 0 and 1, their one-argument forms write them, and assignFrom copies both from
 * another pair.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class FieldColor extends MultiTuple._2<String, String> {
  public FieldColor() {
    super();
  }

  public FieldColor(final String fg, final String bg) {
    super(fg, bg);
  }

  public String fg(String value) {
    return (String) super._0(value);
  }

  public String bg(String value) {
    return (String) super._1(value);
  }

  public String fg() {
    return (String) super._0();
  }

  public String bg() {
    return (String) super._1();
  }

  public FieldColor assignFrom(Tuples._2<String, String> from) {
    return (FieldColor) super.assign(from);
  }

}
