/*
 * A DateNode that accepts one decimal digit in the range from min to max and stores it in slot
 * dataIndex of the DateLiteral. When the digit is in range it then runs an optional check on the
 * literal, whose fields already include the new digit, and moves to next only if that check
 * passes. Nodes storing hour digits or later are flagged as time nodes.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class Digit extends DateNode {
  private DateNode next;
  private int min;
  private int max;
  private int dataIndex;

  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> checkValue;

  public Digit(DateNode next, int dataIndex, int min, int max,
               _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> checkValue,
               _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestFormat) {
    super(suggestFormat, dataIndex >= DateLiteral.HOUR_INDEX);
    this.next = next;
    this.dataIndex = dataIndex;
    this.min = min;
    this.max = max;
    this.checkValue = checkValue;
  }

  @Override
  public DateNode step(char c, DateLiteral data) {
    if ('0' + min <= c && c <= '0' + max) {
      int digit = c - '0';
      // Written before the check so that checkValue sees the new digit; on rejection the caller
      // discards this literal.
      data.setDigit(dataIndex, digit);
      if (checkValue == null || checkValue.invoke(data)) {
        return next;
      }
    }
    return null;
  }
}
