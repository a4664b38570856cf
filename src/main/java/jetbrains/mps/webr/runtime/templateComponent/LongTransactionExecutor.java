package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A session that lives over several requests (a dialog open from showing to save or cancel). The
 * component commits its changes with intermediateCommit and drops them with intermediateAbort;
 * the end of a request only takes the session off the thread, and destroying the component aborts
 * it.
 */
public class LongTransactionExecutor extends AbstractTransactionExecutor implements SessionExecutor {
  private TransientStoreSession session;

  public LongTransactionExecutor() {
  }

  public void start(int timeout) {
    if (session == null || !session.isOpened()) {
      session = DnqUtils.beginTransientSession(getClass().getSimpleName());
    } else if (getThreadSession() != session) {
      DnqUtils.resumeTransientSession(session);
    }
  }

  @Override
  public TransientStoreSession getSession() {
    return session;
  }

  @Override
  public void epilog(TransientStoreSession previous) {
    TransientStoreSession current = getThreadSession();
    if (current != null && current == session && current != previous) {
      TransientStoreUtil.suspend(current);
    }
    super.epilog(previous);
  }

  @Override
  public void finish() {
    if (session != null && getThreadSession() == session) {
      TransientStoreUtil.suspend(session);
    }
  }
}
