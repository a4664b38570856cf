/*
 * Executor that leaves the caller's transaction in place. Every lifecycle method is empty or
 * returns null, and isTreeRoot is false.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

public class InheritTransactionExecutor implements ITransactionExecutor {

  public void epilog(TransientStoreSession session) {
  }

  public void finish() {
  }

  public TransientStoreSession getSession() {
    return null;
  }

  /**
   * Unlike the abstract executor, no AJAX handling happens here; every exception is rethrown, with
   * checked ones wrapped.
   */
  public void handleException(Throwable ex) {
    if( ex instanceof RuntimeException ) {
      throw (RuntimeException) ex;
    } else {
      throw new RuntimeException(ex);
    }
  }

  public boolean isTreeRoot() {
    return false;
  }

  public TransientStoreSession getThreadSession() {
    return null;
  }

  public TransientStoreSession prolog() {
    return null;
  }

  public void start() {
  }

  public void start(int timeout) {
  }

  public void doAfterEventsHandle() {
  }
}
