// Stand-in for the entity store's association API: written from this project's callers.
package com.jetbrains.teamsys.dnq.association;

import java.io.InputStream;

import com.jetbrains.teamsys.dnq.database.ModelLearner;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.TransientEntityImpl;

/** Properties, blobs and sequences of entities. A null entity reads as the default and ignores writes. */
public class PrimitiveAssociationSemantics {
  private PrimitiveAssociationSemantics() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Entity e, String propertyName, Class<T> propertyType, T nullValue) {
    if (e == null) {
      return nullValue;
    }
    Comparable v = convert(e.getProperty(propertyName), propertyType);
    if (v == null && nullValue == null && propertyType == Boolean.class) {
      // A persistent boolean that was never set reads as false.
      return (T) Boolean.FALSE;
    }
    if (v == null && nullValue == null && (propertyType == Integer.class || propertyType == Long.class)) {
      // A persistent int or long that was never set reads as 0, as its callers unbox it.
      return (T) convert(0, propertyType);
    }
    return v == null ? nullValue : (T) v;
  }

  /** A number given as another number class is turned into the declared one. */
  static Comparable convert(Comparable value, Class clazz) {
    if (!(value instanceof Number) || clazz == null || clazz.isInstance(value)) {
      return value;
    }
    Number n = (Number) value;
    if (clazz == Integer.class) {
      return n.intValue();
    } else if (clazz == Long.class) {
      return n.longValue();
    } else if (clazz == Double.class) {
      return n.doubleValue();
    } else if (clazz == Float.class) {
      return n.floatValue();
    } else if (clazz == Short.class) {
      return n.shortValue();
    } else if (clazz == Byte.class) {
      return n.byteValue();
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Entity e, String propertyName, T nullValue) {
    if (e == null) {
      return nullValue;
    }
    Comparable v = e.getProperty(propertyName);
    return v == null ? nullValue : (T) v;
  }

  /** The value before the current session changed it. */
  @SuppressWarnings("unchecked")
  public static <T> T getOldValue(TransientEntity e, String propertyName, Class<T> propertyType, T nullValue) {
    T v = getOldValue(e, propertyName, (T) null);
    v = (T) convert((Comparable) v, propertyType);
    return v == null ? nullValue : v;
  }

  @SuppressWarnings("unchecked")
  public static <T> T getOldValue(TransientEntity e, String propertyName, T nullValue) {
    if (e == null) {
      return nullValue;
    }
    // a wrapper (e.g. a rule's fact) stands for its live entity
    Comparable v = e.getPersistentEntity() instanceof TransientEntityImpl ? ((TransientEntityImpl) e.getPersistentEntity()).getOldProperty(propertyName) : e.getProperty(propertyName);
    return v == null ? nullValue : (T) v;
  }

  public static Comparable set(Entity e, String propertyName, Comparable propertyValue, Class clazz) {
    return set(e, propertyName, convert(propertyValue, clazz));
  }

  public static Comparable set(Entity e, String propertyName, Comparable propertyValue) {
    if (e == null) {
      return propertyValue;
    }
    Comparable old = e.getProperty(propertyName);
    if (propertyValue == null) {
      if (old != null) {
        e.deleteProperty(propertyName);
      }
    } else if (!propertyValue.equals(old)) {
      e.setProperty(propertyName, propertyValue);
      ModelLearner.property(e, propertyName, propertyValue, false);
    }
    return propertyValue;
  }

  /** Stores the hex SHA-256 hash of the value instead of the value. */
  public static void setHashed(Entity e, String propertyName, String value) {
    set(e, propertyName, value == null ? null : MessageDigestUtil.sha256(value));
  }

  public static String getBlobAsString(Entity e, String blobName) {
    return e == null ? null : e.getBlobString(blobName);
  }

  public static InputStream getBlob(Entity e, String blobName) {
    return e == null ? null : e.getBlob(blobName);
  }

  public static void setBlob(Entity e, String blobName, String blobString) {
    if (e == null) {
      return;
    }
    String old = e.getBlobString(blobName);
    if (blobString == null) {
      if (old != null) {
        e.deleteBlob(blobName);
      }
    } else if (!blobString.equals(old)) {
      e.setBlobString(blobName, blobString);
      ModelLearner.property(e, blobName, blobString, true);
    }
  }

  public static void setBlob(Entity e, String blobName, InputStream blob) {
    if (e == null) {
      return;
    }
    if (blob == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, blob);
    }
  }

  public static void setBlob(Entity e, String blobName, java.io.File file) {
    if (e == null) {
      return;
    }
    if (file == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, file);
    }
  }

  /** Stores the text with every line break as a single \n. */
  public static void setBlobWithFixedNewlines(Entity e, String blobName, String blobString) {
    setBlob(e, blobName, blobString == null ? null : blobString.replace("\r\n", "\n").replace('\r', '\n'));
  }

  // ---- ranges for PropertyRange ----

  @SuppressWarnings("unchecked")
  public static <T> T positiveInfinity(Class<T> clazz) {
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(Integer.MAX_VALUE);
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(Long.MAX_VALUE);
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(Double.POSITIVE_INFINITY);
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(Float.POSITIVE_INFINITY);
    } else if (clazz == Short.class) {
      return (T) Short.valueOf(Short.MAX_VALUE);
    } else if (clazz == Byte.class) {
      return (T) Byte.valueOf(Byte.MAX_VALUE);
    }
    throw new IllegalArgumentException("Unsupported range type " + clazz);
  }

  @SuppressWarnings("unchecked")
  public static <T> T negativeInfinity(Class<T> clazz) {
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(Integer.MIN_VALUE);
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(Long.MIN_VALUE);
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(Double.NEGATIVE_INFINITY);
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(Float.NEGATIVE_INFINITY);
    } else if (clazz == Short.class) {
      return (T) Short.valueOf(Short.MIN_VALUE);
    } else if (clazz == Byte.class) {
      return (T) Byte.valueOf(Byte.MIN_VALUE);
    }
    throw new IllegalArgumentException("Unsupported range type " + clazz);
  }

  /** The smallest value greater than the given one. */
  @SuppressWarnings("unchecked")
  public static <T> T nextGreater(T value, Class<T> clazz) {
    if (value == null) {
      return negativeInfinity(clazz);
    }
    Object v = value;
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(((Number) v).intValue() + 1);
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(((Number) v).longValue() + 1);
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(Math.nextUp(((Number) v).doubleValue()));
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(Math.nextUp(((Number) v).floatValue()));
    } else if (clazz == Short.class) {
      return (T) Short.valueOf((short) (((Number) v).shortValue() + 1));
    } else if (clazz == Byte.class) {
      return (T) Byte.valueOf((byte) (((Number) v).byteValue() + 1));
    }
    throw new IllegalArgumentException("Unsupported range type " + clazz);
  }

  /** The greatest value less than the given one. */
  @SuppressWarnings("unchecked")
  public static <T> T previousLess(T value, Class<T> clazz) {
    if (value == null) {
      return positiveInfinity(clazz);
    }
    Object v = value;
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(((Number) v).intValue() - 1);
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(((Number) v).longValue() - 1);
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(Math.nextDown(((Number) v).doubleValue()));
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(Math.nextDown(((Number) v).floatValue()));
    } else if (clazz == Short.class) {
      return (T) Short.valueOf((short) (((Number) v).shortValue() - 1));
    } else if (clazz == Byte.class) {
      return (T) Byte.valueOf((byte) (((Number) v).byteValue() - 1));
    }
    throw new IllegalArgumentException("Unsupported range type " + clazz);
  }

  // ---- sequences: one per entity and name ----

  private static String sequenceName(Entity e, String name) {
    return e.getId() + "." + name;
  }

  public static long incSequenceValue(TransientStoreSession session, Entity e, String sequenceName) {
    return session.incSequenceValue(sequenceName(e, sequenceName));
  }

  public static long getSequenceValue(TransientStoreSession session, Entity e, String sequenceName) {
    return session.getSequenceValue(sequenceName(e, sequenceName));
  }

  public static void setSequenceValue(TransientStoreSession session, Entity e, String sequenceName, long value) {
    session.setSequenceValue(sequenceName(e, sequenceName), value);
  }
}
