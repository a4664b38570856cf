/*
 * Contract for running work around a transient store session: a prolog and epilog around it, start
 * and finish, exception handling, and a flag for whether this executor is the root.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

public interface ITransactionExecutor {

  TransientStoreSession getThreadSession();

  TransientStoreSession prolog();

  void start();

  void start(int timeout);

  void handleException(Throwable ex);

  void epilog(TransientStoreSession session);

  void finish();

  void doAfterEventsHandle();

  TransientStoreSession getSession();

  boolean isTreeRoot();
}
