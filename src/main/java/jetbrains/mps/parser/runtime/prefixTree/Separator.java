/*
 * A date-parsing state that accepts one separator character, compared case-insensitively, and
 * hands over to the next state. Whether input may end here depends on a fixed flag or on a
 * condition evaluated on the literal parsed so far.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class Separator extends DateNode {
  private DateNode next;
  private char c;
  private boolean isFinal;
  private _FunctionTypes._return_P1_E0<? extends  Boolean, ? super DateLiteral> finalCondition;

  public Separator(DateNode next, char c, boolean isFinal, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat, boolean time) {
    super(suggestFormat, time);
    this.next = next;
    // Stored lowercased so that step can compare it with lowercased input.
    this.c = Character.toLowerCase(c);
    this.isFinal = isFinal;
  }

  public Separator(DateNode next, char c, _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> finalCondition, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat, boolean time) {
    super(suggestFormat, time);
    this.next = next;
    this.c = Character.toLowerCase(c);
    // isFinal stays false, so finality rests on finalCondition alone.
    this.finalCondition = finalCondition;
  }

  @Override
  public DateNode step(char c, DateLiteral data) {
    // Any other character returns null, which rejects the input at this state.
    return (this.c == Character.toLowerCase(c) ? next : null);
  }

  @Override
  public boolean isFinal(DateLiteral literal) {
    return (finalCondition != null && finalCondition.invoke(literal) || isFinal);
  }
}
