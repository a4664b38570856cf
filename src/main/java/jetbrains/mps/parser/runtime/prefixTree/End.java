/*
 * The accepting final state: it is the only final node and rejects any further character.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class End extends DateNode {
  public End(_FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat) {
    super(suggestFormat, true);
  }

  @Override
  public DateNode step(char c, DateLiteral data) {
    return null;
  }

  @Override
  public boolean isFinal(DateLiteral data) {
    return true;
  }
}
