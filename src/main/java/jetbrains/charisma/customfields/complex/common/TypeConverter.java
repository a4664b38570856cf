package jetbrains.charisma.customfields.complex.common;

/**
 * Views objects of a type as arrays of comparable property values, so old and new contents can be
 * matched, and makes the actions that turn one into the other.
 */
public interface TypeConverter<T> {
  Comparable[] convertToPropertyArray(T object);

  int getPropertiesCount();

  Action getDeleteAction(T target);

  Action getAddAction(Comparable[] propertyValues);

  Action getChangeAction(T target, int propertyIndex, Comparable propertyValue);
}
