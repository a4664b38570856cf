// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jetbrains.exodus.database.impl.EntityState;

/**
 * The committed entities, kept in memory and saved by Java serialization to one file under the
 * location folder. Saving happens on a background thread shortly after each commit, and at close.
 * Committed states are never changed in place, so readers may keep them.
 */
public class PersistentEntityStoreImpl implements PersistentEntityStore {
  private static final String DATA_FILE = "entities.dat";

  private static final class Data implements Serializable {
    private static final long serialVersionUID = 1L;
    final ArrayList<String> typeNames = new ArrayList<String>();
    final HashMap<Integer, TreeMap<Long, EntityState>> entities = new HashMap<Integer, TreeMap<Long, EntityState>>();
    final HashMap<PersistentEntityId, ArrayList<EntityState>> history = new HashMap<PersistentEntityId, ArrayList<EntityState>>();
    final HashMap<String, Long> sequences = new HashMap<String, Long>();
    final HashMap<Integer, Long> nextLocalIds = new HashMap<Integer, Long>();
    /** Model facts learned from use: key "type/link" or "type.property", value its description. */
    final HashMap<String, String[]> schema = new HashMap<String, String[]>();
  }

  private final File location;
  private final String name;
  private Data data;
  /** Wakes the saver thread; never held while taking another lock. */
  private final Object saveLock = new Object();
  /** Held while the file is written; the store's own lock may be taken inside it, never the other way round. */
  private final Object fileLock = new Object();
  private volatile boolean dirty;
  private volatile boolean closed;
  private Thread saver;
  private final long startTicks = System.currentTimeMillis();
  private long transactionCount;
  private String backupPath;
  private volatile long backupStartTicks;
  private volatile Throwable backupException;
  private volatile StoreSessionProvider sessionProvider;

  /** Gives the thread's session for getThreadSession; the transient store sets it. */
  public interface StoreSessionProvider {
    StoreSession getThreadSession();

    StoreSession beginSession();
  }

  public PersistentEntityStoreImpl(String location) {
    this(new File(location), "persistentEntityStore");
  }

  public PersistentEntityStoreImpl(File location, String name) {
    this.location = location;
    this.name = name;
    if (!location.isDirectory() && !location.mkdirs()) {
      throw new IllegalStateException("Can't create store folder " + location);
    }
    data = load();
    saver = new Thread(new Runnable() {
      public void run() {
        saveLoop();
      }
    }, "entity store saver " + location);
    saver.setDaemon(true);
    saver.start();
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      public void run() {
        if (!closed && dirty) {
          save();
        }
      }
    }));
  }

  public void setSessionProvider(StoreSessionProvider sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  public String getName() {
    return name;
  }

  public String getLocation() {
    return location.getAbsolutePath();
  }

  public StoreSession getThreadSession() {
    return sessionProvider == null ? null : sessionProvider.getThreadSession();
  }

  public StoreSession beginSession() {
    if (sessionProvider == null) {
      throw new IllegalStateException("No transient store works on " + location);
    }
    return sessionProvider.beginSession();
  }

  /** The committed entity with the id, or null. */
  public Entity getEntity(EntityId id) {
    EntityState s = getState(id);
    StoreSession session = getThreadSession();
    if (s == null) {
      return null;
    }
    return session != null ? session.getEntity(id) : new jetbrains.exodus.database.impl.ReadonlyEntity(jetbrains.exodus.database.impl.TransientEntityStoreImpl.getInstance(), s);
  }

  /** Query results are not cached: they are worked out each time. */
  public CacheStatistics getEntityIterableCache() {
    // Each call gives a new object with fixed answers (no entries, a zero hit rate, a clear that
    // does nothing), unlike the library's store, which caches query results and reports their
    // number and measured hit rate.
    return new CacheStatistics() {
      public int count() {
        return 0;
      }

      public double hitRate() {
        return 0;
      }

      public void clear() {
        // results are never kept, so every later query is worked out afresh already
      }
    };
  }

  /** All entities are held in memory, so every read is served from there. */
  public CacheStatistics getEntityCache() {
    return new CacheStatistics() {
      public int count() {
        synchronized (PersistentEntityStoreImpl.this) {
          int result = 0;
          for (TreeMap<Long, EntityState> states : data.entities.values()) {
            result += states.size();
          }
          return result;
        }
      }

      public double hitRate() {
        // This is a fixed 1 here, whereas the library's entity cache reports the share of reads it
        // actually answered.
        return 1;
      }

      public void clear() {
        // the entities are the store's data itself, not a copy that could be dropped
      }
    };
  }

  /** Blobs are held in memory with their entities. */
  public BlobVault getBlobVault() {
    return new BlobVault() {
      public double getStringContentCacheHitRate() {
        // This is a fixed 1 here, whereas the library's blob vault reports how often its string
        // content cache actually answered.
        return 1;
      }
    };
  }

  // ---- types ----

  public synchronized int getEntityTypeId(String entityType) {
    return data.typeNames.indexOf(entityType);
  }

  public synchronized int getOrCreateEntityTypeId(String entityType) {
    int result = data.typeNames.indexOf(entityType);
    if (result < 0) {
      data.typeNames.add(entityType);
      result = data.typeNames.size() - 1;
      markDirty();
    }
    return result;
  }

  public synchronized String getEntityType(int entityTypeId) {
    return entityTypeId >= 0 && entityTypeId < data.typeNames.size() ? data.typeNames.get(entityTypeId) : null;
  }

  public synchronized List<String> getEntityTypes() {
    return new ArrayList<String>(data.typeNames);
  }

  public synchronized boolean entityTypeExists(String entityType) {
    int id = data.typeNames.indexOf(entityType);
    return id >= 0 && data.entities.containsKey(id) && !data.entities.get(id).isEmpty();
  }

  /** Gives all entities of the old type the new type name. */
  public synchronized void renameEntityType(String oldName, String newName) {
    int oldId = data.typeNames.indexOf(oldName);
    if (oldId < 0 || data.typeNames.contains(newName)) {
      return;
    }
    data.typeNames.set(oldId, newName);
    TreeMap<Long, EntityState> states = data.entities.get(oldId);
    if (states != null) {
      for (Map.Entry<Long, EntityState> e : states.entrySet()) {
        e.setValue(e.getValue().copyAs(newName));
      }
    }
    markDirty();
  }

  public synchronized void deleteEntityType(String entityType) {
    int id = data.typeNames.indexOf(entityType);
    if (id >= 0) {
      TreeMap<Long, EntityState> states = data.entities.remove(id);
      if (states != null) {
        for (EntityState s : states.values()) {
          data.history.remove(s.id);
        }
      }
      markDirty();
    }
  }

  // ---- entities ----

  public synchronized PersistentEntityId newEntityId(String entityType) {
    int typeId = getOrCreateEntityTypeId(entityType);
    Long next = data.nextLocalIds.get(typeId);
    long localId = next == null ? 0 : next;
    data.nextLocalIds.put(typeId, localId + 1);
    markDirty();
    return new PersistentEntityId(typeId, localId);
  }

  public synchronized EntityState getState(EntityId id) {
    if (id == null) {
      return null;
    }
    TreeMap<Long, EntityState> states = data.entities.get(id.getTypeId());
    return states == null ? null : states.get(id.getLocalId());
  }

  public synchronized List<EntityState> getAllStates(String entityType) {
    int typeId = data.typeNames.indexOf(entityType);
    TreeMap<Long, EntityState> states = typeId < 0 ? null : data.entities.get(typeId);
    return states == null ? new ArrayList<EntityState>() : new ArrayList<EntityState>(states.values());
  }

  public synchronized List<EntityState> getHistory(EntityId id) {
    ArrayList<EntityState> h = data.history.get(id);
    return h == null ? Collections.<EntityState>emptyList() : new ArrayList<EntityState>(h);
  }

  /**
   * Applies one flush atomically: new and changed states replace the stored ones, removed ids go,
   * and each history state is appended to its entity's history.
   */
  public synchronized void apply(Collection<EntityState> puts, Collection<EntityId> removes, Collection<EntityState> historyStates) {
    for (EntityState s : historyStates) {
      ArrayList<EntityState> h = data.history.get(s.id);
      if (h == null) {
        h = new ArrayList<EntityState>();
        data.history.put(s.id, h);
      }
      h.add(s);
    }
    for (EntityState s : puts) {
      TreeMap<Long, EntityState> states = data.entities.get(s.id.getTypeId());
      if (states == null) {
        states = new TreeMap<Long, EntityState>();
        data.entities.put(s.id.getTypeId(), states);
      }
      states.put(s.id.getLocalId(), s);
    }
    for (EntityId id : removes) {
      TreeMap<Long, EntityState> states = data.entities.get(id.getTypeId());
      if (states != null) {
        states.remove(id.getLocalId());
      }
      data.history.remove(id);
    }
    transactionCount++;
    markDirty();
  }

  // ---- model facts ----

  /** Keeps a model fact; true when it is new or changed. */
  public synchronized boolean putSchemaFact(String key, String[] value) {
    String[] old = data.schema.get(key);
    if (old != null && java.util.Arrays.equals(old, value)) {
      return false;
    }
    data.schema.put(key, value);
    markDirty();
    return true;
  }

  public synchronized Map<String, String[]> getSchemaFacts() {
    return new HashMap<String, String[]>(data.schema);
  }

  // ---- sequences ----

  public synchronized long getSequenceValue(String sequenceName) {
    Long v = data.sequences.get(sequenceName);
    return v == null ? -1 : v;
  }

  public synchronized void setSequenceValue(String sequenceName, long value) {
    data.sequences.put(sequenceName, value);
    markDirty();
  }

  public synchronized long incSequenceValue(String sequenceName) {
    long v = getSequenceValue(sequenceName) + 1;
    setSequenceValue(sequenceName, v);
    return v;
  }

  // ---- statistics ----

  public synchronized long getTransactionCount() {
    return transactionCount;
  }

  public synchronized double getTransactionsPerSecond() {
    long seconds = Math.max(1, (System.currentTimeMillis() - startTicks) / 1000);
    return (double) transactionCount / seconds;
  }

  public synchronized long getBlobsSize() {
    long result = 0;
    for (TreeMap<Long, EntityState> states : data.entities.values()) {
      for (EntityState s : states.values()) {
        for (byte[] blob : s.blobs.values()) {
          result += blob.length;
        }
      }
    }
    return result;
  }

  /** The size of the store's files without the blobs they hold, which getBlobsSize counts. */
  public long getStoreSize() {
    long result = 0;
    File[] files = location.listFiles();
    if (files != null) {
      for (File f : files) {
        result += f.length();
      }
    }
    return Math.max(0, result - getBlobsSize());
  }

  // ---- saving ----

  private File dataFile() {
    return new File(location, DATA_FILE);
  }

  private Data load() {
    File file = dataFile();
    if (!file.exists()) {
      return new Data();
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        return (Data) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Can't read the entity store from " + file, e);
    }
  }

  private void markDirty() {
    dirty = true;
    synchronized (saveLock) {
      saveLock.notifyAll();
    }
  }

  private void saveLoop() {
    while (!closed) {
      synchronized (saveLock) {
        while (!dirty && !closed) {
          try {
            saveLock.wait(1000);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        return;
      }
      if (!closed) {
        try {
          save();
        } catch (RuntimeException e) {
          // keep the thread; the next change tries again
          dirty = false;
          org.apache.commons.logging.LogFactory.getLog(PersistentEntityStoreImpl.class).error("Failed to save the entity store", e);
        }
      }
    }
  }

  /** Writes the whole store to its file: first to a temporary file, then renamed over the old one. */
  public void save() {
    synchronized (fileLock) {
      File tmp = new File(location, DATA_FILE + ".tmp");
      try {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
          synchronized (this) {
            dirty = false;
            out.writeObject(data);
          }
        } finally {
          out.close();
        }
        File target = dataFile();
        if (!tmp.renameTo(target)) {
          target.delete();
          if (!tmp.renameTo(target)) {
            throw new IOException("Can't rename " + tmp + " to " + target);
          }
        }
      } catch (IOException e) {
        dirty = true;
        throw new IllegalStateException("Can't save the entity store to " + location, e);
      }
    }
  }

  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    synchronized (saveLock) {
      saveLock.notifyAll();
    }
    save();
  }

  // ---- backup ----

  public void setBackupPath(String path) {
    this.backupPath = path;
  }

  public String getBackupPath() {
    return backupPath;
  }

  public long getBackupStartTicks() {
    return backupStartTicks;
  }

  public Throwable getBackupException() {
    return backupException;
  }

  /** Starts a backup on its own thread; getBackupStartTicks is non-zero while it runs. */
  public void asyncBackup() {
    synchronized (this) {
      if (backupStartTicks > 0) {
        return;
      }
      backupStartTicks = System.currentTimeMillis();
    }
    backupException = null;
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          doBackup();
        } catch (Throwable e) {
          backupException = e;
        } finally {
          backupStartTicks = 0;
        }
      }
    }, "entity store backup");
    t.setDaemon(true);
    t.start();
  }

  public File backup() throws Exception {
    backupStartTicks = System.currentTimeMillis();
    try {
      return doBackup();
    } finally {
      backupStartTicks = 0;
    }
  }

  /** Saves the store, then zips the files of its folder into the backup folder. */
  private File doBackup() throws IOException {
    save();
    File dir = new File(backupPath == null ? new File(location, "backup").getPath() : backupPath);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Can't create backup folder " + dir);
    }
    File zip = new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".zip");
    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
    try {
      byte[] buffer = new byte[65536];
      File[] files = location.listFiles();
      if (files != null) {
        for (File f : files) {
          if (!f.isFile() || f.getName().endsWith(".tmp")) {
            continue;
          }
          out.putNextEntry(new ZipEntry(f.getName()));
          FileInputStream in = new FileInputStream(f);
          try {
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
          } finally {
            in.close();
          }
          out.closeEntry();
        }
      }
    } finally {
      out.close();
    }
    return zip;
  }
}
