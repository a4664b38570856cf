package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One session per request for a component tree: begun on the first start, flushed after the
 * events are handled, and committed (or aborted after a failure) when the request finishes.
 * Between uses the session is kept off the thread, so other trees run in their own sessions.
 */
public class PerRequestTransactionExecutor extends AbstractTransactionExecutor {
  protected TransientStoreSession session;
  protected boolean wasEx;

  public PerRequestTransactionExecutor() {
  }

  public void start(int timeout) {
    if (session == null || !session.isOpened()) {
      // prolog took the caller's session off the thread, so this begins a new one
      session = DnqUtils.beginTransientSession(getClass().getSimpleName());
    } else if (getThreadSession() != session) {
      DnqUtils.resumeTransientSession(session);
    }
  }

  @Override
  public TransientStoreSession getSession() {
    return session;
  }

  /**
   * A failed request is aborted when it finishes, so its changes are dropped at once: what the
   * answer still draws (a refresh queued before a refused flush) shows the stored state.
   */
  @Override
  public void handleException(Throwable ex) {
    wasEx = true;
    if (session != null && session.isOpened()) {
      session.revert();
    }
    super.handleException(ex);
  }

  @Override
  public void epilog(TransientStoreSession previous) {
    TransientStoreSession current = getThreadSession();
    if (current != null && current == session && current != previous) {
      TransientStoreUtil.suspend(current);
    }
    super.epilog(previous);
  }

  /**
   * Sends this request's changes to the store, so that constraint failures are reported to the
   * event that caused them.
   */
  @Override
  public void doAfterEventsHandle() {
    if (session == null || !session.isOpened() || wasEx) {
      return;
    }
    TransientStoreSession previous = prolog();
    try {
      start();
      session.flush();
    } catch (Throwable t) {
      handleException(t);
    } finally {
      epilog(previous);
    }
  }

  @Override
  public void finish() {
    TransientStoreSession own = session;
    boolean failed = wasEx;
    session = null;
    wasEx = false;
    if (own == null || !own.isOpened()) {
      return;
    }
    TransientStoreSession previous = getThreadSession();
    if (previous != own) {
      TransientStoreUtil.suspend(previous);
      DnqUtils.resumeTransientSession(own);
    }
    try {
      if (failed) {
        TransientStoreUtil.abort(own);
      } else {
        try {
          TransientStoreUtil.commit(own);
        } catch (RuntimeException e) {
          TransientStoreUtil.abort(own);
          throw e;
        }
      }
    } finally {
      if (getThreadSession() == own) {
        TransientStoreUtil.suspend(own);
      }
      if (previous != own && previous != null && previous.isOpened()) {
        DnqUtils.resumeTransientSession(previous);
      }
    }
  }
}
