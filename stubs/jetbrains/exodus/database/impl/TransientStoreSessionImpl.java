// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.PropertyChange;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.DatabaseStateIsReadonlyException;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One transient session. Changed entities are copied into the session and the copies changed;
 * flush runs the persistent classes' triggers, checks unique properties, writes the changes over
 * the latest committed states, keeps history versions and tells the listeners.
 */
public class TransientStoreSessionImpl implements TransientStoreSession {
  private enum State { OPEN, COMMITTED, ABORTED }

  private final TransientEntityStoreImpl store;
  private final PersistentEntityStoreImpl persistent;
  private final String name;
  private final long id;
  private final boolean readonly;
  private final TransientStoreSessionImpl outer;
  private State state = State.OPEN;

  /** Session copies of changed and new entities. */
  private final LinkedHashMap<PersistentEntityId, EntityState> working = new LinkedHashMap<PersistentEntityId, EntityState>();
  /** Committed state of each changed entity when this session first changed it; absent for new ones. */
  private final HashMap<PersistentEntityId, EntityState> originals = new HashMap<PersistentEntityId, EntityState>();
  private final LinkedHashSet<PersistentEntityId> created = new LinkedHashSet<PersistentEntityId>();
  /** Entities this session made temporary: its own queries still list them. */
  private final LinkedHashSet<PersistentEntityId> madeTemporary = new LinkedHashSet<PersistentEntityId>();
  private final LinkedHashSet<PersistentEntityId> removed = new LinkedHashSet<PersistentEntityId>();
  /** Entities this session created and already flushed. */
  private final HashSet<PersistentEntityId> flushedNew = new HashSet<PersistentEntityId>();
  private final HashMap<PersistentEntityId, StackTraceElement> creationPositions = new HashMap<PersistentEntityId, StackTraceElement>();
  /** The changes the last flush wrote, for the listeners. */
  private Set<TransientEntityChange> lastFlushed = new LinkedHashSet<TransientEntityChange>();

  TransientStoreSessionImpl(TransientEntityStoreImpl store, String name, long id, boolean readonly, TransientStoreSessionImpl outer) {
    this.store = store;
    this.persistent = store.getPersistentStore();
    this.name = name;
    this.id = id;
    this.readonly = readonly;
    this.outer = outer;
  }

  TransientStoreSessionImpl getOuter() {
    return outer;
  }

  public String getName() {
    return name;
  }

  public long getId() {
    return id;
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  public boolean isOpened() {
    return state == State.OPEN;
  }

  public boolean isCommitted() {
    return state == State.COMMITTED;
  }

  public boolean isAborted() {
    return state == State.ABORTED;
  }

  public boolean isReadonly() {
    return readonly;
  }

  @Override
  public String toString() {
    return "session " + name + "#" + id;
  }

  private void checkOpen() {
    if (state != State.OPEN) {
      throw new IllegalStateException("Session " + name + " is " + state.name().toLowerCase());
    }
  }

  // ---- reading and writing states ----

  EntityState read(PersistentEntityId entityId) {
    EntityState s = store.getTemporaryState(entityId);
    if (s == null) {
      s = working.get(entityId);
    }
    if (s != null) {
      return s;
    }
    return persistent.getState(entityId);
  }

  EntityState write(TransientEntityImpl entity) {
    checkOpen();
    EntityState t = store.getTemporaryState(entity.getPersistentId());
    if (t != null) {
      return t;
    }
    if (readonly) {
      throw new DatabaseStateIsReadonlyException("Session " + name + " is read-only");
    }
    PersistentEntityId entityId = entity.getPersistentId();
    if (removed.contains(entityId)) {
      throw new EntityRemovedInDatabaseException(entity.getType(), entityId);
    }
    EntityState s = working.get(entityId);
    if (s == null) {
      EntityState committed = persistent.getState(entityId);
      if (committed == null) {
        throw new EntityRemovedInDatabaseException(entity.getType(), entityId);
      }
      originals.put(entityId, committed);
      s = committed.copy();
      working.put(entityId, s);
    }
    return s;
  }

  boolean isNew(PersistentEntityId entityId) {
    return created.contains(entityId);
  }

  boolean wasNew(PersistentEntityId entityId) {
    return created.contains(entityId) || flushedNew.contains(entityId);
  }

  /**
   * Makes the entity temporary: its current state leaves this session for the store's temporary
   * states, so no flush or commit reports or saves it, and later sessions still see it.
   */
  void markTemporary(TransientEntityImpl entity) {
    checkOpen();
    PersistentEntityId entityId = entity.getPersistentId();
    if (store.getTemporaryState(entityId) != null) {
      return;
    }
    if (removed.contains(entityId) || read(entityId) == null) {
      throw new EntityRemovedInDatabaseException(entity.getType(), entityId);
    }
    EntityState s = working.remove(entityId);
    store.putTemporaryState(s != null ? s : read(entityId).copy());
    madeTemporary.add(entityId);
    originals.remove(entityId);
    created.remove(entityId);
    creationPositions.remove(entityId);
  }

  StackTraceElement getCreationPosition(PersistentEntityId entityId) {
    return creationPositions.get(entityId);
  }

  boolean isRemoved(PersistentEntityId entityId) {
    return removed.contains(entityId) || read(entityId) == null;
  }

  boolean isChanged(PersistentEntityId entityId) {
    return working.containsKey(entityId) || removed.contains(entityId);
  }

  /**
   * The state to compare against: the committed state at first change, an empty state for a new
   * entity, the state before a flushed change that after-flush listeners are told of, or the
   * current state when unchanged.
   */
  EntityState original(PersistentEntityId entityId) {
    if (created.contains(entityId)) {
      EntityState s = working.get(entityId);
      return new EntityState(s == null ? null : s.type, entityId);
    }
    EntityState o = originals.containsKey(entityId) ? originals.get(entityId) : store.getReportedOriginal(entityId);
    return o != null ? o : read(entityId);
  }

  void markRemoved(TransientEntityImpl entity) {
    checkOpen();
    PersistentEntityId entityId = entity.getPersistentId();
    if (store.getTemporaryState(entityId) != null) {
      store.removeTemporaryState(entityId);
      return;
    }
    if (removed.contains(entityId)) {
      return;
    }
    if (!working.containsKey(entityId)) {
      write(entity);
    }
    removed.add(entityId);
  }

  // ---- StoreSession ----

  public TransientEntityImpl newEntity(String entityType) {
    checkOpen();
    if (readonly) {
      throw new DatabaseStateIsReadonlyException("Session " + name + " is read-only");
    }
    PersistentEntityId entityId = persistent.newEntityId(entityType);
    EntityState s = new EntityState(entityType, entityId);
    working.put(entityId, s);
    created.add(entityId);
    for (StackTraceElement e : new Throwable().getStackTrace()) {
      if (!e.getClassName().startsWith("jetbrains.exodus.database.") && !e.getClassName().startsWith("com.jetbrains.teamsys.") && !e.getClassName().startsWith("jetbrains.teamsys.")) {
        creationPositions.put(entityId, e);
        break;
      }
    }
    return new TransientEntityImpl(store, entityId, entityType);
  }

  public Entity getEntity(EntityId entityId) {
    if (entityId == null) {
      return null;
    }
    PersistentEntityId pid = entityId instanceof PersistentEntityId ? (PersistentEntityId) entityId : new PersistentEntityId(entityId.getTypeId(), entityId.getLocalId());
    if (removed.contains(pid)) {
      return null;
    }
    EntityState s = read(pid);
    return s == null ? null : new TransientEntityImpl(store, pid, s.type);
  }

  public List<String> getEntityTypes() {
    return persistent.getEntityTypes();
  }

  public void close() {
    if (isOpened()) {
      commit();
    }
  }

  public EntityId toEntityId(String representation) {
    return PersistentEntityId.fromString(representation);
  }

  /** All entities of the type and of its sub types, in id order, as this session sees them. */
  public List<Entity> getAllList(String entityType) {
    List<Entity> result = new ArrayList<Entity>();
    for (String type : DnqUtils.getSubTypes(entityType)) {
      for (EntityState committed : persistent.getAllStates(type)) {
        if (!removed.contains(committed.id)) {
          result.add(new TransientEntityImpl(store, committed.id, committed.type));
        }
      }
      for (PersistentEntityId c : created) {
        EntityState s = working.get(c);
        if (s != null && type.equals(s.type) && !removed.contains(c)) {
          result.add(new TransientEntityImpl(store, c, s.type));
        }
      }
      for (PersistentEntityId t : madeTemporary) {
        EntityState s = store.getTemporaryState(t);
        if (s != null && type.equals(s.type)) {
          result.add(new TransientEntityImpl(store, t, s.type));
        }
      }
    }
    return result;
  }

  public EntityIterable getAll(final String entityType) {
    return new ListEntityIterable(persistent, new ListEntityIterable.Source() {
      public List<Entity> get() {
        return getAllList(entityType);
      }
    });
  }

  public EntityIterable find(final String entityType, final String propertyName, final Comparable value) {
    return new ListEntityIterable(persistent, new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = new ArrayList<Entity>();
        for (Entity e : getAllList(entityType)) {
          Comparable v = e.getProperty(propertyName);
          if (v == null ? value == null : v.equals(value)) {
            result.add(e);
          }
        }
        return result;
      }
    });
  }

  public Entity newLocalCopy(Entity entity) {
    return entity instanceof ReadonlyEntity ? ((ReadonlyEntity) entity).getLiveEntity() : entity;
  }

  public TransientEntity newReadonlyLocalCopy(TransientEntityChange change) {
    Object original = change.getOriginalState();
    TransientEntity entity = change.getTransientEntity();
    if (original instanceof EntityState) {
      return new ReadonlyEntity(store, (EntityState) original, change);
    }
    EntityState current = entity instanceof TransientEntityImpl ? read(((TransientEntityImpl) entity).getPersistentId()) : null;
    return current == null ? entity : new ReadonlyEntity(store, current.copy());
  }

  // ---- sequences: not transactional, as sequences in databases are ----

  public long incSequenceValue(String sequenceName) {
    return persistent.incSequenceValue(sequenceName);
  }

  public long getSequenceValue(String sequenceName) {
    return persistent.getSequenceValue(sequenceName);
  }

  public void setSequenceValue(String sequenceName, long value) {
    persistent.setSequenceValue(sequenceName, value);
  }

  // ---- changes ----

  public TransientChangesTracker getTransientChangesTracker() {
    return new TransientChangesTrackerImpl(this);
  }

  public Set<PersistentEntityId> getChangedIds() {
    Set<PersistentEntityId> result = new LinkedHashSet<PersistentEntityId>(working.keySet());
    result.addAll(removed);
    return result;
  }

  /** Describes what this session did to one entity so far, or null when it did nothing. */
  public TransientEntityChange getChange(PersistentEntityId entityId) {
    EntityState current = working.get(entityId);
    if (current == null) {
      return null;
    }
    TransientEntityImpl entity = new TransientEntityImpl(store, entityId, current.type);
    if (removed.contains(entityId)) {
      if (created.contains(entityId)) {
        return null;
      }
      return new TransientEntityChange(entity, EntityChangeType.REMOVE, null, null, originals.get(entityId));
    }
    EntityState before = original(entityId);
    Map<String, PropertyChange> props = new LinkedHashMap<String, PropertyChange>();
    Set<String> names = new LinkedHashSet<String>(before.properties.keySet());
    names.addAll(current.properties.keySet());
    for (String p : names) {
      Comparable o = before.properties.get(p);
      Comparable n = current.properties.get(p);
      if (o == null ? n != null : !o.equals(n)) {
        props.put(p, new PropertyChange(p, o, n));
      }
    }
    names = new LinkedHashSet<String>(before.blobs.keySet());
    names.addAll(current.blobs.keySet());
    for (String b : names) {
      byte[] o = before.blobs.get(b);
      byte[] n = current.blobs.get(b);
      if (o == null ? n != null : !Arrays.equals(o, n)) {
        props.put(b, new PropertyChange(b, o == null ? null : new String(o, TransientEntityImpl.UTF8), n == null ? null : new String(n, TransientEntityImpl.UTF8)));
      }
    }
    Map<String, LinkChange> links = new LinkedHashMap<String, LinkChange>();
    names = new LinkedHashSet<String>(before.links.keySet());
    names.addAll(current.links.keySet());
    for (String l : names) {
      if (TransientEntityImpl.isInternalLink(l)) {
        continue;
      }
      Set<Entity> added = toEntities(minus(current.links(l), before.links(l)));
      Set<Entity> gone = toEntities(minus(before.links(l), current.links(l)));
      if (!added.isEmpty() || !gone.isEmpty()) {
        links.put(l, new LinkChange(l, added, gone));
      }
    }
    boolean isNew = created.contains(entityId);
    if (!isNew && props.isEmpty() && links.isEmpty()) {
      return null;
    }
    return new TransientEntityChange(entity, isNew ? EntityChangeType.ADD : EntityChangeType.UPDATE, props, links, isNew ? null : before);
  }

  static Set<PersistentEntityId> minus(Set<PersistentEntityId> a, Set<PersistentEntityId> b) {
    Set<PersistentEntityId> result = new LinkedHashSet<PersistentEntityId>(a);
    result.removeAll(b);
    return result;
  }

  Set<Entity> toEntities(Collection<PersistentEntityId> ids) {
    Set<Entity> result = new LinkedHashSet<Entity>();
    for (PersistentEntityId i : ids) {
      result.add(entityFor(i));
    }
    return result;
  }

  /** An entity object for an id, whether or not it still exists. */
  TransientEntityImpl entityFor(PersistentEntityId entityId) {
    EntityState s = read(entityId);
    if (s == null) {
      s = originals.get(entityId);
    }
    return new TransientEntityImpl(store, entityId, s != null ? s.type : store.getTypeName(entityId));
  }

  private Set<TransientEntityChange> describeChanges() {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (PersistentEntityId i : getChangedIds()) {
      TransientEntityChange c = getChange(i);
      if (c != null) {
        result.add(c);
      }
    }
    return result;
  }

  // ---- flush, commit, abort ----

  public boolean flush() {
    Set<TransientEntityChange> changes = describeChangesAndFlush();
    fireFlushed(changes, false);
    return !changes.isEmpty();
  }

  private boolean doFlush() {
    checkOpen();
    if (working.isEmpty() && removed.isEmpty()) {
      return false;
    }
    // Triggers may change more entities; each changed entity gets its trigger once per flush.
    Set<PersistentEntityId> triggered = new HashSet<PersistentEntityId>();
    Set<PersistentEntityId> historyIds = new HashSet<PersistentEntityId>();
    Set<PersistentEntityId> removalsSeen = new HashSet<PersistentEntityId>();
    for (boolean more = true; more; ) {
      more = removeWithTargets(removalsSeen);
      while (removeWithTargets(removalsSeen)) {
        // the removals' own cascades and clears come first
      }
      // a removal that links still refuse is refused before triggers and listeners act on it
      List<DataIntegrityViolationException> referenced = new ArrayList<DataIntegrityViolationException>();
      checkIncomingLinks(referenced);
      if (!referenced.isEmpty()) {
        throw new ConstraintsValidationException(referenced);
      }
      for (PersistentEntityId i : new ArrayList<PersistentEntityId>(working.keySet())) {
        if (triggered.add(i) && !removed.contains(i)) {
          more = true;
          TransientEntityImpl e = entityFor(i);
          BasePersistentClassImpl pc = DnqUtils.getPersistentClass(e.getType());
          if (pc != null) {
            pc.executeBeforeFlushTrigger(e);
            pc.beforeWorkflow(e);
            if (!created.contains(i) && getChange(i) != null && pc.evaluateSaveHistoryCondition(e)) {
              pc.saveHistoryCallback(e);
              historyIds.add(i);
            }
          }
        }
      }
    }
    Set<TransientEntityChange> changes = describeChanges();
    EventsMultiplexer.getInstance().fireSync(changes, this, EventsMultiplexer.Phase.BEFORE_FLUSH);
    for (PersistentEntityId i : triggered) {
      BasePersistentClassImpl pc = DnqUtils.getPersistentClass(entityFor(i).getType());
      if (pc != null) {
        pc.afterWorkflow(entityFor(i));
      }
    }
    changes = describeChanges();
    for (TransientStoreSessionListener l : store.getListeners()) {
      l.beforeFlush(changes);
    }
    EventsMultiplexer.getInstance().fireSync(changes, this, EventsMultiplexer.Phase.BEFORE_CONSTRAINTS);
    checkUniqueProperties();
    EventsMultiplexer.getInstance().fireSync(changes, this, EventsMultiplexer.Phase.AFTER_CONSTRAINTS);
    for (TransientStoreSessionListener l : store.getListeners()) {
      l.beforeFlushAfterConstraintsCheck(changes);
    }
    apply(historyIds);
    lastFlushed = changes;
    return afterFlush(changes);
  }

  private boolean afterFlush(Set<TransientEntityChange> changes) {
    flushedNew.addAll(created);
    working.clear();
    originals.clear();
    created.clear();
    removed.clear();
    creationPositions.clear();
    return !changes.isEmpty();
  }

  private void fireFlushed(Set<TransientEntityChange> changes, boolean commit) {
    if (changes.isEmpty()) {
      return;
    }
    Set<TransientEntityChange> outerReported = store.reported.get();
    store.reported.set(changes);
    try {
      for (TransientStoreSessionListener l : store.getListeners()) {
        if (commit) {
          l.commited(changes);
        } else {
          l.flushed(changes);
        }
      }
    } finally {
      store.reported.set(outerReported);
    }
    EventsMultiplexer.getInstance().fireAsync(changes);
  }

  /**
   * Directed links whose end says so go with a removed target: their owner is removed too, with its
   * own destructor (cascade), or lets go of the target (clear). Tells whether there were new removals.
   */
  private boolean removeWithTargets(Set<PersistentEntityId> seen) {
    Set<PersistentEntityId> fresh = new HashSet<PersistentEntityId>();
    for (PersistentEntityId r : removed) {
      if (seen.add(r)) {
        fresh.add(r);
      }
    }
    ModelMetaData md = store.getModelMetaData();
    for (EntityMetaData emd : fresh.isEmpty() || md == null ? new ArrayList<EntityMetaData>() : md.getEntitiesMetaData()) {
      for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
        boolean cascade = end.getAssociationType() == AssociationType.Directed && com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl.onTargetDelete(md, emd.getType(), end.getName(), true);
        if (end.getAssociationType() != AssociationType.Directed || !cascade && !com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl.onTargetDelete(md, emd.getType(), end.getName(), false)) {
          continue;
        }
        for (Entity s : getAllList(emd.getType())) {
          EntityState ss = read((PersistentEntityId) s.getId());
          for (PersistentEntityId t : ss == null ? new ArrayList<PersistentEntityId>() : new ArrayList<PersistentEntityId>(ss.links(end.getName()))) {
            if (!fresh.contains(t) || removed.contains(s.getId())) {
              continue;
            }
            if (cascade) {
              com.jetbrains.teamsys.dnq.database.EntityOperations.remove(s);
            } else {
              s.deleteLink(end.getName(), entityFor(t));
            }
          }
        }
      }
    }
    return !fresh.isEmpty();
  }

  /**
   * A removed entity must not stay the target of another entity's directed link: such links give
   * a CantRemoveEntityException, worded by the linking type's persistent class.
   */
  private void checkIncomingLinks(List<DataIntegrityViolationException> violations) {
    ModelMetaData md = store.getModelMetaData();
    if (md == null) {
      return;
    }
    // each removed entity, with its type and super types
    Map<PersistentEntityId, Set<String>> gone = new LinkedHashMap<PersistentEntityId, Set<String>>();
    Set<String> goneTypes = new HashSet<String>();
    for (PersistentEntityId r : removed) {
      EntityState rs = working.get(r);
      if (!created.contains(r) && rs != null) {
        Set<String> types = new HashSet<String>();
        for (String t = rs.type; t != null && types.add(t); t = DnqUtils.getSuperType(t)) {
        }
        gone.put(r, types);
        goneTypes.addAll(types);
      }
    }
    if (gone.isEmpty()) {
      return;
    }
    Map<PersistentEntityId, Map<String, IncomingLinkViolation>> found = new LinkedHashMap<PersistentEntityId, Map<String, IncomingLinkViolation>>();
    Set<String> seen = new HashSet<String>();
    for (EntityMetaData emd : md.getEntitiesMetaData()) {
      for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
        if (end.getAssociationType() != AssociationType.Directed || end.getOppositeEntityMetaData() == null || !goneTypes.contains(end.getOppositeEntityMetaData().getType())) {
          continue;
        }
        String targetType = end.getOppositeEntityMetaData().getType();
        for (Entity s : getAllList(emd.getType())) {
          PersistentEntityId sid = (PersistentEntityId) s.getId();
          EntityState ss = removed.contains(sid) ? null : read(sid);
          if (ss == null) {
            continue;
          }
          for (PersistentEntityId t : ss.links(end.getName())) {
            Set<String> types = gone.get(t);
            if (types == null || !types.contains(targetType) || !seen.add(sid + "/" + end.getName() + "/" + t)) {
              continue;
            }
            Map<String, IncomingLinkViolation> byLink = found.get(t);
            if (byLink == null) {
              byLink = new LinkedHashMap<String, IncomingLinkViolation>();
              found.put(t, byLink);
            }
            IncomingLinkViolation v = byLink.get(end.getName());
            if (v == null) {
              BasePersistentClassImpl pc = DnqUtils.getPersistentClass(s.getType());
              v = pc != null ? pc.createIncomingLinkViolation(end.getName()) : new IncomingLinkViolation(end.getName());
              byLink.put(end.getName(), v);
            }
            v.addEntity(s);
          }
        }
      }
    }
    for (Map.Entry<PersistentEntityId, Map<String, IncomingLinkViolation>> f : found.entrySet()) {
      List<Collection<String>> causes = new ArrayList<Collection<String>>();
      for (IncomingLinkViolation v : f.getValue().values()) {
        causes.add(v.getDescription());
      }
      TransientEntityImpl entity = entityFor(f.getKey());
      BasePersistentClassImpl pc = DnqUtils.getPersistentClass(entity.getType());
      violations.add(new CantRemoveEntityException(entity, "Could not delete " + (pc != null ? pc.getDisplayName(entity) : entity.getType()) + ", because it is referenced:", causes));
    }
  }

  /**
   * Each property the model knows for the entity's type (or the entity has) that the model or its
   * persistent class calls required must have a value that is not empty; a required link a target.
   */
  private void checkRequiredProperties(List<DataIntegrityViolationException> violations) {
    ModelMetaData md = store.getModelMetaData();
    for (Map.Entry<PersistentEntityId, EntityState> w : working.entrySet()) {
      if (removed.contains(w.getKey())) {
        continue;
      }
      EntityState s = w.getValue();
      BasePersistentClassImpl pc = DnqUtils.getPersistentClass(s.type);
      if (pc == null) {
        continue;
      }
      Set<String> names = new LinkedHashSet<String>(s.properties.keySet());
      names.addAll(s.blobs.keySet());
      Set<String> required = new LinkedHashSet<String>();
      for (String t = s.type; t != null && md != null; t = DnqUtils.getSuperType(t)) {
        EntityMetaData emd = md.getEntityMetaData(t);
        if (emd instanceof com.jetbrains.teamsys.dnq.database.EntityMetaDataImpl) {
          names.addAll(((com.jetbrains.teamsys.dnq.database.EntityMetaDataImpl) emd).getPropertyNames());
          required.addAll(((com.jetbrains.teamsys.dnq.database.EntityMetaDataImpl) emd).getRequiredProperties());
        }
      }
      names.addAll(required);
      TransientEntityImpl entity = new TransientEntityImpl(store, s.id, s.type);
      for (String name : names) {
        Object value = s.properties.containsKey(name) ? s.properties.get(name) : (s.blobs.containsKey(name) ? new String(s.blobs.get(name), TransientEntityImpl.UTF8) : (s.links(name).isEmpty() ? null : name));
        if ((value == null || value instanceof String && ((String) value).trim().length() == 0) && (required.contains(name) || pc.isPropertyRequired(name, entity))) {
          violations.add(new jetbrains.exodus.database.exceptions.SimplePropertyValidationException(s.type + "." + name + " is required", pc.getPropertyDisplayName(name) + " is required", entity, name));
        }
      }
    }
  }

  private void checkUniqueProperties() {
    List<DataIntegrityViolationException> violations = new ArrayList<DataIntegrityViolationException>();
    checkIncomingLinks(violations);
    checkRequiredProperties(violations);
    for (Map.Entry<PersistentEntityId, EntityState> w : working.entrySet()) {
      if (removed.contains(w.getKey())) {
        continue;
      }
      EntityState s = w.getValue();
      for (Map.Entry<String, String> u : DnqUtils.getUniqueProperties(s.type).entrySet()) {
        String property = u.getKey();
        Comparable value = property.indexOf('+') < 0 ? s.properties.get(property) : uniqueKey(new TransientEntityImpl(store, s.id, s.type), property);
        if (value == null) {
          continue;
        }
        for (Entity other : getAllList(u.getValue())) {
          if (!other.getId().equals(s.id) && value.equals(uniqueKey(other, property))) {
            violations.add(new UniqueIndexViolationException(new TransientEntityImpl(store, s.id, s.type), property, value));
            break;
          }
        }
      }
    }
    if (!violations.isEmpty()) {
      throw new ConstraintsValidationException(violations);
    }
  }

  /**
   * The value of a unique key: a property, or for "a+b" (a composite key, e.g. a rule's owner and
   * folder) the values of its properties and links together; null while a part is unset.
   */
  private static Comparable uniqueKey(Entity e, String key) {
    if (key.indexOf('+') < 0) {
      return e.getProperty(key);
    }
    StringBuilder result = new StringBuilder();
    for (String part : key.split("\\+")) {
      Entity link = e.getProperty(part) == null ? e.getLink(part) : null;
      Object value = link != null ? link.getId() : e.getProperty(part);
      if (value == null) {
        return null;
      }
      result.append(value).append('\n');
    }
    return result.toString();
  }

  /** Writes the session's changes over the latest committed states, as one step. */
  private void apply(Set<PersistentEntityId> historyIds) {
    synchronized (persistent) {
      List<EntityState> puts = new ArrayList<EntityState>();
      List<EntityId> gone = new ArrayList<EntityId>();
      List<EntityState> history = new ArrayList<EntityState>();
      for (Map.Entry<PersistentEntityId, EntityState> w : working.entrySet()) {
        PersistentEntityId i = w.getKey();
        if (removed.contains(i)) {
          if (!created.contains(i)) {
            gone.add(i);
          }
          continue;
        }
        EntityState current = w.getValue();
        if (created.contains(i)) {
          current.version = 0;
          puts.add(current);
          continue;
        }
        EntityState latest = persistent.getState(i);
        if (latest == null) {
          continue;
        }
        EntityState before = originals.get(i);
        EntityState merged = latest.copy();
        mergeChanges(before, current, merged);
        merged.version = latest.version + 1;
        if (historyIds.contains(i)) {
          history.add(latest);
        }
        puts.add(merged);
      }
      persistent.apply(puts, gone, history);
    }
  }

  private static void mergeChanges(EntityState before, EntityState current, EntityState target) {
    Set<String> names = new HashSet<String>(before.properties.keySet());
    names.addAll(current.properties.keySet());
    for (String p : names) {
      Comparable o = before.properties.get(p);
      Comparable n = current.properties.get(p);
      if (o == null ? n != null : !o.equals(n)) {
        if (n == null) {
          target.properties.remove(p);
        } else {
          target.properties.put(p, n);
        }
      }
    }
    names = new HashSet<String>(before.blobs.keySet());
    names.addAll(current.blobs.keySet());
    for (String b : names) {
      byte[] o = before.blobs.get(b);
      byte[] n = current.blobs.get(b);
      if (o == null ? n != null : !Arrays.equals(o, n)) {
        if (n == null) {
          target.blobs.remove(b);
        } else {
          target.blobs.put(b, n);
        }
      }
    }
    names = new HashSet<String>(before.links.keySet());
    names.addAll(current.links.keySet());
    for (String l : names) {
      Set<PersistentEntityId> added = minus(current.links(l), before.links(l));
      Set<PersistentEntityId> gone = minus(before.links(l), current.links(l));
      if (!added.isEmpty() || !gone.isEmpty()) {
        LinkedHashSet<PersistentEntityId> t = target.linksForUpdate(l);
        t.removeAll(gone);
        t.addAll(added);
        if (t.isEmpty()) {
          target.links.remove(l);
        }
      }
    }
  }

  public void intermediateCommit() {
    Set<TransientEntityChange> changes = describeChangesAndFlush();
    fireFlushed(changes, false);
  }

  private Set<TransientEntityChange> describeChangesAndFlush() {
    lastFlushed = new LinkedHashSet<TransientEntityChange>();
    doFlush();
    return lastFlushed;
  }

  public void quietIntermediateCommit() {
    describeChangesAndFlush();
  }

  public void intermediateAbort() {
    checkOpen();
    afterFlush(new HashSet<TransientEntityChange>());
  }

  public void revert() {
    intermediateAbort();
  }

  public void commit() {
    checkOpen();
    Set<TransientEntityChange> changes;
    try {
      changes = describeChangesAndFlush();
    } catch (RuntimeException e) {
      abort();
      throw e;
    } catch (Error e) {
      abort();
      throw e;
    }
    state = State.COMMITTED;
    store.sessionFinished(this);
    fireFlushed(changes, true);
  }

  public void abort() {
    if (state != State.OPEN) {
      return;
    }
    afterFlush(new HashSet<TransientEntityChange>());
    state = State.ABORTED;
    store.sessionFinished(this);
  }

  public void suspend() {
    if (store.getThreadSession() == this) {
      store.suspendThreadSession();
    }
  }
}
