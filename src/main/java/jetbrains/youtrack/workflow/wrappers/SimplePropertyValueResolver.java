/*
 * Base for simple-typed property resolvers: it pairs a property name with the primitive type name
 * handed to SimpleValueResolver and reports that type name through getTypeName.
 */
package jetbrains.youtrack.workflow.wrappers;

public abstract class SimplePropertyValueResolver extends SimpleValueResolver implements PropertyValueResolver {
  private String propertyName;

  public SimplePropertyValueResolver(String propertyName, String typeName) {
    super(typeName);
    this.propertyName = propertyName;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public String getTypeName() {
    return typeName;
  }

}
