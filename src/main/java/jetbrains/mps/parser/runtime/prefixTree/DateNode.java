/*
 * One state of a character-driven date/time recognizer. step consumes a character, may record it
 * in the DateLiteral, and returns the next state, or null to reject. The nodes hold no per-input
 * state, so one chain can serve many DateLiterals. Each node also carries a function that picks a
 * format pattern from the digits typed so far, and a flag marking time states.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public abstract class DateNode {
  private _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat;
  private boolean time;

  public DateNode(_FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat, boolean time) {
    this.suggestFormat = suggestFormat;
    this.time = time;
  }

  /**
   * Returns null when c is not accepted here; the caller then drops the path.
   */
  public abstract DateNode step(char c, DateLiteral data);

  public String getSuggestFormat(DateLiteral d) {
    return suggestFormat.invoke(d);
  }

  /**
   * End overrides this to return true, marking the accepted end of a path.
   */
  public boolean isFinal(DateLiteral data) {
    return false;
  }

  public boolean isTime() {
    return time;
  }
}
