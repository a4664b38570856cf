/*
 * Value resolver that reports the Java class it yields and whether it is primitive.
 */
package jetbrains.youtrack.workflow.wrappers;

public interface TypedValueResolver extends ValueResolver {

  Class getType();

  boolean isPrimitive();
}
