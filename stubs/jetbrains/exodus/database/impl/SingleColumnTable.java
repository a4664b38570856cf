// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.impl;

import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.Store;
import jetbrains.exodus.database.persistence.StoreConfiguration;

/** A table of one store: key to value. */
public class SingleColumnTable {
  private final Store database;

  public SingleColumnTable(DataEnvironment environment, String name, StoreConfiguration configuration) {
    database = new Store(environment, name, configuration);
  }

  public Store getDatabase() {
    return database;
  }

  public void close() {
    // the store's entries live in the environment, which saves them on commit
  }
}
