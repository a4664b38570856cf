/*
 * Turns script values into the Java class that YPrimitiveType maps the type name to, using the
 * Rhino NativeJavaObject.coerceType conversion. It reports itself as primitive.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;

import org.mozilla.javascript.NativeJavaObject;

public class SimpleValueResolver extends ValueResolverImpl implements TypedValueResolver {
  protected String typeName;

  public SimpleValueResolver(String typeName) {
    this.typeName = typeName;
  }

  @Override
  public Class getType() {
    return YPrimitiveType.getPrimitiveTypeClass(typeName);
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  @Override
  public Object unwrap(Object wrapper) {
    if (wrapper == null) {
      return null;
    }
    // The target class is looked up again on every call rather than cached.
    return coerce(getType(), wrapper);
  }

  private static Object coerce(Class targetType, Object sourceValue) {
    // A null value stays null, and a type name with no mapped class leaves the value unconverted.
    if (targetType == null || sourceValue == null) {
      return sourceValue;
    }
    return NativeJavaObject.coerceType(targetType, sourceValue);
  }


}
