// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** A per-thread session that keeps its changes until it flushes or commits them. */
public interface TransientStoreSession extends StoreSession {
  String getName();

  long getId();

  TransientEntityStore getStore();

  void intermediateCommit();

  void quietIntermediateCommit();

  void intermediateAbort();

  void revert();

  void suspend();

  boolean isOpened();

  boolean isCommitted();

  boolean isAborted();

  boolean isReadonly();

  TransientChangesTracker getTransientChangesTracker();

  TransientEntity newReadonlyLocalCopy(TransientEntityChange change);

  Entity newLocalCopy(Entity entity);

  long incSequenceValue(String sequenceName);

  long getSequenceValue(String sequenceName);

  void setSequenceValue(String sequenceName, long value);
}
