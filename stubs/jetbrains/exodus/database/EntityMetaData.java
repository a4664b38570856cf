// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Set;

public interface EntityMetaData {
  String getType();

  String getSuperType();

  Iterable<String> getAllSubTypes();

  AssociationEndMetaData getAssociationEndMetaData(String name);

  Iterable<AssociationEndMetaData> getAssociationEndsMetaData();

  Set<String> getUniqueProperties();

  PropertyMetaData getPropertyMetaData(String name);
}
