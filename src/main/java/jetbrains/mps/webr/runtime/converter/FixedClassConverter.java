/*
 * Base for converters that accept one fixed class and every type assignable to it.
 */
package jetbrains.mps.webr.runtime.converter;

/**
 * A converter for one class and its subclasses.
 */
public abstract class FixedClassConverter implements TypeConverter {
  private final Class<?> myClass;

  protected FixedClassConverter(Class<?> aClass) {
    myClass = aClass;
  }

  public boolean accepts(String typeName) {
    if (myClass.getName().equals(typeName)) {
      return true;
    }
    try {
      // Loads the named type without initializing it, through the fixed class's own loader; a name
      // that cannot be found or linked is not accepted.
      return myClass.isAssignableFrom(Class.forName(typeName, false, myClass.getClassLoader()));
    } catch (Exception e) {
      return false;
    } catch (LinkageError e) {
      return false;
    }
  }

}
