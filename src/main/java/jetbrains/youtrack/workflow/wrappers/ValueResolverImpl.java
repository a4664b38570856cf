/*
 * Default unwrapping: entity and iterable wrappers give back the object they hold, null stays
 * null, and anything else passes through unchanged.
 */
package jetbrains.youtrack.workflow.wrappers;

public class ValueResolverImpl implements ValueResolver {
  @Override
  public Object unwrap(Object value) {
    if (value == null){
      return null;
    }

    if (value instanceof EntityWrapper){
      return ((EntityWrapper)value).getEntity();
    }

    if (value instanceof ImmutableIterableWrapper){
      return ((ImmutableIterableWrapper)value).getIterable();
    }

    return value;
  }

  /**
   * Not supported by this plain resolver; always throws.
   */
  public String getPropertyName() {
    throw new UnsupportedOperationException();
  }

  public Class getType() {
    throw new UnsupportedOperationException();
  }
}
