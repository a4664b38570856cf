package jetbrains.mps.webr.runtime.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.record.RecordManager;

/**
 * Turns values into the id strings that URLs, form values, cookies and session fields carry, and
 * back: strings as they are, numbers and booleans as their text, enum constants by name, dates as
 * milliseconds, entities (records) by their id string (an id that names no record reads as null).
 * Other types go to a TypeConverter of the type or of a supertype: one set with
 * setTypeConverters, or the one named after the type (a.b.Foo is converted by
 * a.b.A_b_FooConverter or a.b.FooConverter).
 */
public class TypeConvertManager {
  private static final Object NONE = new Object();

  private final List<TypeConverter> converters = new ArrayList<TypeConverter>();
  private final Map<String, Object> convertersByType = new ConcurrentHashMap<String, Object>();

  public TypeConvertManager() {
  }

  public void setTypeConverters(List<TypeConverter> typeConverters) {
    synchronized (converters) {
      converters.clear();
      converters.addAll(typeConverters);
      convertersByType.clear();
    }
  }

  /**
   * Null for null.
   */
  public String toString(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
      return String.valueOf(value);
    }
    if (value instanceof Entity) {
      return getRecordManager() != null ? getRecordManager().toIdString(value) : ((Entity) value).toIdString();
    }
    if (value instanceof Iterable) {
      // several values (a multi-value field's): their id strings joined by commas, as a binding
      // read comma-separated takes them back
      StringBuilder ids = new StringBuilder();
      for (Object item : (Iterable) value) {
        ids.append(ids.length() == 0 ? "" : ",").append(toString(item));
      }
      return ids.toString();
    }
    TypeConverter converter = getConverter(value.getClass());
    if (converter != null) {
      return converter.toString(value);
    }
    if (value instanceof Enum) {
      return ((Enum) value).name();
    }
    if (value instanceof Date) {
      return String.valueOf(((Date) value).getTime());
    }
    RecordManager recordManager = getRecordManager();
    if (recordManager != null && recordManager.isRecord(value)) {
      return recordManager.toIdString(value);
    }
    return value.toString();
  }

  /**
   * The value of the named type that valueAsString stands for. Null (or, for types other than
   * String, an empty string) gives null, or the default of a primitive type.
   *
   * @throws ConvertException when the text is no value of that type
   */
  public Object fromString(String valueAsString, String className) {
    if (className == null || String.class.getName().equals(className)) {
      return valueAsString;
    }
    Class<?> primitive = getPrimitive(className);
    boolean empty = valueAsString == null || valueAsString.length() == 0;
    if (primitive != null) {
      return fromPrimitiveString(empty ? null : valueAsString.trim(), primitive);
    }
    Class<?> type = loadClass(className);
    TypeConverter converter = type != null ? getConverter(type) : getConverter(className);
    if (converter != null) {
      return converter.fromString(className, valueAsString);
    }
    if (empty) {
      // an absent flag (a page's boolean parameter left out of its URL) is off
      return Boolean.class.equals(type) ? Boolean.FALSE : null;
    }
    if (type == null) {
      throw new ConvertException("Unknown type [" + className + "] for value [" + valueAsString + "]", "Incorrect value", null);
    }
    Class<?> boxed = getBoxed(type);
    if (boxed != null) {
      return fromPrimitiveString(valueAsString.trim(), boxed);
    }
    if (Entity.class.isAssignableFrom(type) || isRecordClass(className)) {
      // null when the id names no record (any more)
      RecordManager recordManager = getRecordManager();
      if (recordManager == null) {
        throw new ConvertException("Can't convert [" + valueAsString + "] to [" + className + "]", "Incorrect value", null);
      }
      return recordManager.toRecord(valueAsString);
    }
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        if (((Enum) constant).name().equals(valueAsString)) {
          return constant;
        }
      }
      throw new ConvertException("No constant [" + valueAsString + "] in [" + className + "]", "Incorrect value", null);
    }
    if (Date.class.equals(type)) {
      return new Date(((Long) fromPrimitiveString(valueAsString.trim(), Long.class)).longValue());
    }
    if (type.isAssignableFrom(String.class)) {
      // Object, CharSequence ...
      return valueAsString;
    }
    throw new ConvertException("Can't convert [" + valueAsString + "] to [" + className + "]", "Incorrect value", null);
  }

  private Object fromPrimitiveString(String text, Class<?> type) {
    boolean primitive = type.isPrimitive();
    Class<?> boxed = primitive ? getBoxed(type) : type;
    if (text == null || text.length() == 0) {
      if (!primitive) {
        return null;
      }
      if (boxed == Boolean.class) {
        return Boolean.FALSE;
      }
      if (boxed == Character.class) {
        return Character.valueOf('\0');
      }
      text = "0";
    }
    try {
      if (boxed == Boolean.class) {
        // Checkboxes post "on" when no value is given.
        return Boolean.valueOf("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text));
      } else if (boxed == Integer.class) {
        return Integer.valueOf(text);
      } else if (boxed == Long.class) {
        return Long.valueOf(text);
      } else if (boxed == Double.class) {
        return Double.valueOf(text);
      } else if (boxed == Float.class) {
        return Float.valueOf(text);
      } else if (boxed == Short.class) {
        return Short.valueOf(text);
      } else if (boxed == Byte.class) {
        return Byte.valueOf(text);
      } else if (boxed == Character.class) {
        if (text.length() != 1) {
          throw new ConvertException("Not a character [" + text + "]", "Enter one character", null);
        }
        return Character.valueOf(text.charAt(0));
      }
    } catch (NumberFormatException e) {
      throw new ConvertException("Not a number [" + text + "]", "Enter a number", e);
    }
    throw new ConvertException("Can't convert [" + text + "] to [" + type.getName() + "]");
  }

  private static Class<?> getPrimitive(String className) {
    if (className.indexOf('.') >= 0) {
      return null;
    }
    if ("boolean".equals(className)) {
      return boolean.class;
    } else if ("int".equals(className)) {
      return int.class;
    } else if ("long".equals(className)) {
      return long.class;
    } else if ("double".equals(className)) {
      return double.class;
    } else if ("float".equals(className)) {
      return float.class;
    } else if ("short".equals(className)) {
      return short.class;
    } else if ("byte".equals(className)) {
      return byte.class;
    } else if ("char".equals(className)) {
      return char.class;
    }
    return null;
  }

  /**
   * The wrapper class of a primitive type, the type itself for a wrapper, null for other types.
   */
  private static Class<?> getBoxed(Class<?> type) {
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.class;
    } else if (type == int.class || type == Integer.class) {
      return Integer.class;
    } else if (type == long.class || type == Long.class) {
      return Long.class;
    } else if (type == double.class || type == Double.class) {
      return Double.class;
    } else if (type == float.class || type == Float.class) {
      return Float.class;
    } else if (type == short.class || type == Short.class) {
      return Short.class;
    } else if (type == byte.class || type == Byte.class) {
      return Byte.class;
    } else if (type == char.class || type == Character.class) {
      return Character.class;
    }
    return null;
  }

  private boolean isRecordClass(String className) {
    RecordManager recordManager = getRecordManager();
    try {
      return recordManager != null && recordManager.isRecordClassName(className);
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static RecordManager getRecordManager() {
    return (RecordManager) ServiceLocator.getOptionalBean("recordManager");
  }

  private static Class<?> loadClass(String className) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = TypeConvertManager.class.getClassLoader();
    }
    try {
      return Class.forName(className, false, loader);
    } catch (ClassNotFoundException e) {
      try {
        return Class.forName(className, false, TypeConvertManager.class.getClassLoader());
      } catch (ClassNotFoundException e1) {
        return null;
      }
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * The converter of the class or of the nearest of its superclasses and interfaces that has one.
   */
  private TypeConverter getConverter(Class<?> type) {
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      TypeConverter converter = getConverter(c.getName());
      if (converter != null) {
        return converter;
      }
      for (Class<?> anInterface : c.getInterfaces()) {
        converter = getConverter(anInterface);
        if (converter != null) {
          return converter;
        }
      }
    }
    return null;
  }

  /**
   * The converter for a type; the answer, also "none", is kept per type name.
   */
  private TypeConverter getConverter(String className) {
    if (className.startsWith("java.")) {
      return null;
    }
    Object found = convertersByType.get(className);
    if (found == null) {
      found = findConverter(className);
      convertersByType.put(className, found == null ? NONE : found);
    }
    return found == NONE ? null : (TypeConverter) found;
  }

  private TypeConverter findConverter(String className) {
    synchronized (converters) {
      for (TypeConverter converter : converters) {
        if (converter.accepts(className)) {
          return converter;
        }
      }
    }
    // a.b.Foo (or a.b.Outer$Foo) is converted by a.b.A_b_FooConverter or a.b.FooConverter when
    // there is one
    int dot = className.lastIndexOf('.');
    if (dot > 0) {
      String name = className.replace('$', '_');
      String packagePrefix = className.substring(0, dot + 1);
      TypeConverter converter = createConverter(packagePrefix + Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('.', '_') + "Converter", className);
      if (converter == null) {
        converter = createConverter(packagePrefix + name.substring(dot + 1) + "Converter", className);
      }
      return converter;
    }
    return null;
  }

  private static TypeConverter createConverter(String converterName, String className) {
    Class<?> converterClass = loadClass(converterName);
    if (converterClass == null || !TypeConverter.class.isAssignableFrom(converterClass)) {
      return null;
    }
    try {
      TypeConverter converter = (TypeConverter) converterClass.newInstance();
      return converter.accepts(className) ? converter : null;
    } catch (Exception e) {
      throw new IllegalStateException("Can't create converter [" + converterName + "]", e);
    }
  }
}
