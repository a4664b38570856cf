// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database.persistence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;

/**
 * Named sorted key-value stores under a folder, kept in memory and saved to one file on each
 * commit. A transaction begun on a thread is that thread's current one until it ends.
 */
public class DataEnvironment {
  private static final String DATA_FILE = "stores.dat";

  private final File location;
  private HashMap<String, TreeMap<ArrayByteIterable, Object>> stores;
  private final ThreadLocal<TransactionDescriptor> current = new ThreadLocal<TransactionDescriptor>();

  public DataEnvironment(String location) {
    this.location = new File(location);
    if (!this.location.isDirectory() && !this.location.mkdirs()) {
      throw new PhysicalLayerException("Can't create folder " + location);
    }
    stores = load();
  }

  public String getLocation() {
    return location.getPath();
  }

  public TransactionDescriptor beginTransaction() {
    TransactionDescriptor result = new TransactionDescriptor(this);
    current.set(result);
    return result;
  }

  /** The transaction the current thread began last and has not ended, or null. */
  public TransactionDescriptor getCurrentTransaction() {
    TransactionDescriptor result = current.get();
    return result == null || result.isFinished() ? null : result;
  }

  synchronized TreeMap<ArrayByteIterable, Object> committed(String store) {
    TreeMap<ArrayByteIterable, Object> result = stores.get(store);
    return result == null ? new TreeMap<ArrayByteIterable, Object>() : result;
  }

  static TreeMap<ArrayByteIterable, Object> copy(TreeMap<ArrayByteIterable, Object> source) {
    TreeMap<ArrayByteIterable, Object> result = new TreeMap<ArrayByteIterable, Object>();
    for (Map.Entry<ArrayByteIterable, Object> e : source.entrySet()) {
      Object v = e.getValue();
      result.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
    }
    return result;
  }

  void commit(TransactionDescriptor txn, Map<String, TreeMap<ArrayByteIterable, Object>> changed) {
    synchronized (this) {
      if (!changed.isEmpty()) {
        // Each changed store replaces the committed one whole, with no conflict check, so when two
        // transactions change the same store the later commit wins and no LockConflictException is
        // thrown; the real environment detects such write conflicts instead.
        stores.putAll(changed);
        save();
      }
    }
    finished(txn);
  }

  void finished(TransactionDescriptor txn) {
    if (current.get() == txn) {
      current.remove();
    }
  }

  /** Drops all stores. */
  public synchronized void clear() {
    stores = new HashMap<String, TreeMap<ArrayByteIterable, Object>>();
    save();
  }

  public synchronized void close() {
    save();
  }

  @SuppressWarnings("unchecked")
  private HashMap<String, TreeMap<ArrayByteIterable, Object>> load() {
    File file = new File(location, DATA_FILE);
    if (!file.exists()) {
      return new HashMap<String, TreeMap<ArrayByteIterable, Object>>();
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        return (HashMap<String, TreeMap<ArrayByteIterable, Object>>) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new PhysicalLayerException("Can't read " + file, e);
    }
  }

  private void save() {
    File tmp = new File(location, DATA_FILE + ".tmp");
    File target = new File(location, DATA_FILE);
    try {
      ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
      try {
        out.writeObject(stores);
      } finally {
        out.close();
      }
      if (!tmp.renameTo(target)) {
        target.delete();
        if (!tmp.renameTo(target)) {
          throw new IOException("Can't rename " + tmp);
        }
      }
    } catch (IOException e) {
      throw new PhysicalLayerException(e);
    }
  }
}
