/*
 * Base transaction executor bound to the current thread's transient store session. prolog suspends
 * that session and returns it, and epilog resumes it afterwards unless it is null or aborted. So
 * callers pair the two around work that must run outside the thread's session. start() delegates
 * to start(0), leaving start(int) to subclasses, and isTreeRoot reports true.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class AbstractTransactionExecutor implements ITransactionExecutor {

  public TransientStoreSession getThreadSession() {
    return DnqUtils.getCurrentTransientSession();
  }

  public TransientStoreSession prolog() {
    TransientStoreSession storeSession = getThreadSession();
    TransientStoreUtil.suspend(storeSession);
    return storeSession;
  }

  public void start() {
    start(0);
  }

  public void doAfterEventsHandle() {
  }

  /**
   * ExceptionHandlingUtil already throws for non-AJAX requests; for AJAX it returns true only when
   * no handler matched, and then the exception is rethrown, wrapped if checked.
   */
  public void handleException(Throwable ex) {
    if (ExceptionHandlingUtil.handleException(ex)) {
      if( ex instanceof RuntimeException ) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
  }

  public void epilog(TransientStoreSession session) {
    // An aborted session is left suspended rather than resumed.
    if( session != null && !session.isAborted() ) {
      DnqUtils.resumeTransientSession(session);
    }
  }

  public TransientStoreSession getSession() {
    return null;
  }

  public void finish() {
  }

  public boolean isTreeRoot() {
    return true;
  }
}
