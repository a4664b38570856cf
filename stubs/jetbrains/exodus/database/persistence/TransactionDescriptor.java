// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;

/**
 * A transaction of a data environment: the stores it changes are copied into it, and commit puts
 * the copies in place and saves the environment.
 */
public class TransactionDescriptor {
  private final DataEnvironment environment;
  private final Map<String, TreeMap<ArrayByteIterable, Object>> changed = new HashMap<String, TreeMap<ArrayByteIterable, Object>>();
  private boolean finished;

  TransactionDescriptor(DataEnvironment environment) {
    this.environment = environment;
  }

  public DataEnvironment getEnvironment() {
    return environment;
  }

  /** The store's entries as this transaction sees them. */
  TreeMap<ArrayByteIterable, Object> read(String store) {
    TreeMap<ArrayByteIterable, Object> result = changed.get(store);
    return result != null ? result : environment.committed(store);
  }

  /** The store's entries, copied into this transaction for changing. */
  TreeMap<ArrayByteIterable, Object> write(String store) {
    if (finished) {
      throw new IllegalStateException("Transaction is finished");
    }
    TreeMap<ArrayByteIterable, Object> result = changed.get(store);
    if (result == null) {
      result = DataEnvironment.copy(environment.committed(store));
      changed.put(store, result);
    }
    return result;
  }

  public boolean isFinished() {
    return finished;
  }

  public void commit() {
    if (!finished) {
      finished = true;
      environment.commit(this, changed);
    }
  }

  public void abort() {
    if (!finished) {
      finished = true;
      environment.finished(this);
    }
  }
}
