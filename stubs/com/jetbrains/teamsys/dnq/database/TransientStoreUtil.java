// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.ReadonlyEntity;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;

/** Session helpers the generated transaction blocks use. */
public class TransientStoreUtil {
  private TransientStoreUtil() {
  }

  /** Commits an open session; a session already aborted or committed is left alone. */
  public static void commit(TransientStoreSession s) {
    if (s != null && s.isOpened()) {
      s.commit();
    }
  }

  public static void abort(TransientStoreSession s) {
    if (s != null && s.isOpened()) {
      s.abort();
    }
  }

  /** Aborts the session, then throws the throwable on. */
  public static void abort(Throwable e, TransientStoreSession s) {
    abort(s);
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    if (e instanceof Error) {
      throw (Error) e;
    }
    throw new RuntimeException(e);
  }

  /** Takes the session off the current thread; DnqUtils.resumeTransientSession puts it back. */
  public static void suspend(TransientStoreSession s) {
    if (s != null) {
      s.suspend();
    }
  }

  /** The entity as the current session sees it (a fixed version gives its live entity). */
  public static Entity reattach(TransientEntity e) {
    if (e instanceof ReadonlyEntity) {
      return ((ReadonlyEntity) e).getLiveEntity();
    }
    return e;
  }

  /** The entity of the change as it was before the change. */
  public static TransientEntity readonlyCopy(TransientEntityChange change) {
    TransientStoreSession s = TransientEntityStoreImpl.getInstance().getThreadSession();
    if (s != null) {
      return s.newReadonlyLocalCopy(change);
    }
    Object original = change.getOriginalState();
    return original instanceof jetbrains.exodus.database.impl.EntityState
        ? new ReadonlyEntity(TransientEntityStoreImpl.getInstance(), (jetbrains.exodus.database.impl.EntityState) original, change)
        : change.getTransientEntity();
  }
}
