// Stand-in for the entity store's model metadata: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.PropertyMetaData;
import jetbrains.exodus.database.PropertyType;

/** A primitive property of an entity type, with the Java type name of its values. */
public class SimplePropertyMetaDataImpl implements PropertyMetaData {
  private final String name;
  private final String primitiveTypeName;
  private final PropertyType type;

  public SimplePropertyMetaDataImpl(String name, String primitiveTypeName) {
    this(name, primitiveTypeName, PropertyType.PRIMITIVE);
  }

  public SimplePropertyMetaDataImpl(String name, String primitiveTypeName, PropertyType type) {
    this.name = name;
    this.primitiveTypeName = primitiveTypeName;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getPrimitiveTypeName() {
    return primitiveTypeName;
  }

  public PropertyType getType() {
    return type;
  }
}
