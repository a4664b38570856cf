/*
 * Input value bound to a named request parameter. populate hands the value to its ValuePopulator
 * only when the request carries that parameter. The getters read the parameter's value, or values
 * split on commas if set, through ControllerOperations. addFieldBinding registers the parameter
 * name with the fieldBindingManager bean so errors for an entity field can be mapped back to this
 * input.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.core.util.StringInterner;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.webr.runtime.requestProcessor.FieldBindingManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;

public class BoundValue<T> extends InputValue<T> {

  private String parameterName;
  private boolean commaSeparated = false;
  private ValuePopulator valuePopulator;

  public BoundValue(T value, ValuePopulator valuePopulator) {
    super(value);
    this.valuePopulator = valuePopulator;
  }

  public void populate(PopulateParameters populateParameters, TemplateComponentProvider componentProvider) {
    if (populateParameters.hasParameter(parameterName)) {
      valuePopulator.populate(this, componentProvider);
    }
  }

  public void setParameterName(String name) {
    // Names are interned, so equal parameter names share one string instance.
    parameterName = StringInterner.intern(name);
  }

  public void setCommaSeparated(boolean commaSeparated) {
    this.commaSeparated = commaSeparated;
  }

  public T getParameterValue(Class<T> parameterType) {
    return ControllerOperations.getLabeledInputValue(parameterName, parameterType);
  }

  public T getParameterValues(Class elementParameterType) {
    // The unchecked cast to T relies on T being the collection type returned for multiple values.
    return (T) ControllerOperations.getLabeledInputValues(parameterName, elementParameterType, commaSeparated);
  }

  public void addFieldBinding(EntityFieldHandler handler) {
    // A null handler is ignored, so no binding is registered.
    if (handler != null) {
      ((FieldBindingManager) ServiceLocator.getBean("fieldBindingManager")).addBinding(handler, parameterName);
    }
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator valuePopulator) {
    return new BoundValue<T>(value, valuePopulator);
  }
}
