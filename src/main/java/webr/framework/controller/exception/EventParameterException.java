/*
 * Carries the name, target type and raw text of an event parameter that failed conversion, with
 * the ConvertException as its cause.
 */
package webr.framework.controller.exception;

import jetbrains.mps.webr.runtime.converter.ConvertException;

/**
 * An event parameter whose text could not be converted to the type the handler asks for.
 */
public class EventParameterException extends RuntimeException {
  private final String parameterName;
  private final String parameterType;
  private final String value;

  public EventParameterException(String message, ConvertException cause, String parameterName, String parameterType, String value) {
    // Type and value are appended to the message, e.g. "... (type [int], value [abc])".
    super(message + " (type [" + parameterType + "], value [" + value + "])", cause);
    this.parameterName = parameterName;
    this.parameterType = parameterType;
    this.value = value;
  }

  public String getParameterName() {
    return parameterName;
  }

  public String getParameterType() {
    return parameterType;
  }

  public String getValue() {
    return value;
  }
}
