/*
 * Runs each registered listener's start or stop hook in list order, beginning a transient store
 * session for every listener. The caller that had no session open owns it: it commits after the
 * hook, or aborts when the hook throws and then still reaches the commit in the finally block.
 * When a session was already open, neither abort nor commit is called here. A hook that throws
 * ends the loop, so later listeners are not called.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.List;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AppLifecycleListeners {
  private List<AppLifecycleListener> myListeners;

  public void start() {
    for (AppLifecycleListener l : ListSequence.fromList(getListeners())) {
      // the session is aborted or committed here only if no session was open before
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = DnqUtils.beginTransientSession("start_0");
      try {
        l.start();

      } catch (Throwable ex) {
        if (ownsSession) {
          TransientStoreUtil.abort(ex, session);
        }
        // Unchecked exceptions are rethrown as they are; anything else, including an Error, is
        // wrapped in a RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (ownsSession) {
          TransientStoreUtil.commit(session);
        }
      }
    }
  }

  public void stop() {
    for (AppLifecycleListener l : ListSequence.fromList(getListeners())) {
      // Same ownership rule as in start: abort and commit happen only when this call found no
      // session open.
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = DnqUtils.beginTransientSession("stop_0");
      try {
        l.stop();

      } catch (Throwable ex) {
        if (ownsSession) {
          TransientStoreUtil.abort(ex, session);
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (ownsSession) {
          TransientStoreUtil.commit(session);
        }
      }
    }
  }

  public List<AppLifecycleListener> getListeners() {
    return myListeners;
  }

  public void setListeners(List<AppLifecycleListener> value) {
    myListeners = value;
  }
}
