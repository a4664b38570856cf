// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public interface PropertyMetaData {
  String getName();

  PropertyType getType();
}
