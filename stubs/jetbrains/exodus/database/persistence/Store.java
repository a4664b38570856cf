// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;

/**
 * One named sorted store of a data environment. Without duplicates a key has one value; with
 * them, a key has a list of distinct values.
 */
public class Store {

  private final DataEnvironment environment;
  private final String name;
  private final StoreConfiguration configuration;

  public Store(DataEnvironment environment, String name, StoreConfiguration configuration) {
    this.environment = environment;
    this.name = name;
    this.configuration = configuration;
  }

  public String getName() {
    return name;
  }

  public DataEnvironment getEnvironment() {
    return environment;
  }

  private TreeMap<ArrayByteIterable, Object> read(TransactionDescriptor txn) {
    return txn == null ? environment.committed(name) : txn.read(name);
  }

  private static ArrayByteIterable key(ByteIterable k) {
    return k instanceof ArrayByteIterable ? (ArrayByteIterable) k : new ArrayByteIterable(k);
  }

  static ByteIterable first(Object value) {
    if (value instanceof List) {
      List<?> l = (List<?>) value;
      return l.isEmpty() ? null : (ByteIterable) l.get(0);
    }
    return (ByteIterable) value;
  }

  public ByteIterable get(TransactionDescriptor txn, ByteIterable key) {
    return first(read(txn).get(key(key)));
  }

  @SuppressWarnings("unchecked")
  public void put(TransactionDescriptor txn, ByteIterable key, ByteIterable value) {
    TreeMap<ArrayByteIterable, Object> entries = txn.write(name);
    ArrayByteIterable v = key(value);
    if (configuration.hasDuplicates()) {
      List<Object> values = (List<Object>) entries.get(key(key));
      if (values == null) {
        values = new ArrayList<Object>();
        entries.put(key(key), values);
      }
      if (!values.contains(v)) {
        values.add(v);
      }
    } else {
      entries.put(key(key), v);
    }
  }

  public boolean delete(TransactionDescriptor txn, ByteIterable key) {
    return txn.write(name).remove(key(key)) != null;
  }

  public boolean exists(TransactionDescriptor txn, ByteIterable key, ByteIterable value) {
    Object v = read(txn).get(key(key));
    if (v instanceof List) {
      return ((List<?>) v).contains(key(value));
    }
    return v != null && v.equals(key(value));
  }

  public long count(TransactionDescriptor txn) {
    // With duplicates this counts keys, not key-value pairs: a key with three values counts once
    // here, while the real store counts each pair.
    return read(txn).size();
  }

  public StatefulStoreCursor openCursor(TransactionDescriptor txn) {
    List<ArrayByteIterable[]> entries = new ArrayList<ArrayByteIterable[]>();
    for (Map.Entry<ArrayByteIterable, Object> e : read(txn).entrySet()) {
      if (e.getValue() instanceof List) {
        for (Object v : (List<?>) e.getValue()) {
          entries.add(new ArrayByteIterable[]{e.getKey(), (ArrayByteIterable) v});
        }
      } else {
        entries.add(new ArrayByteIterable[]{e.getKey(), (ArrayByteIterable) e.getValue()});
      }
    }
    return new StatefulStoreCursor(entries);
  }
}
