/*
 * A LogicException subtype that only passes its message to the superclass.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

public class HeavyRequestException extends LogicException {
  public HeavyRequestException(String message) {
    super(message);
  }
}
