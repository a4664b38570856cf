package webr.framework.controller.exception;

import jetbrains.mps.webr.runtime.converter.ConvertException;

/**
 * A form input whose value could not be converted; ExceptionHandlingUtil shows the conversion's
 * message to the user.
 */
public class LabeledInputException extends RuntimeException {
  private final ConvertException convertException;
  private final String inputName;

  public LabeledInputException(ConvertException convertException, String inputName) {
    super("Input [" + inputName + "] has incorrect value", convertException);
    this.convertException = convertException;
    this.inputName = inputName;
  }

  public ConvertException getConvertException() {
    return convertException;
  }

  public String getInputName() {
    return inputName;
  }
}
