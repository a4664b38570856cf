/*
 * Runs each task in a new transient store session of its own. A session already bound to the
 * calling thread is suspended first, then the task runs and the new session is committed, and
 * finally the outer session is resumed.
 */
package jetbrains.mps.businessRules.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.concurrent.Executor;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TransactionalExecutor implements Executor {
  public void execute(final Runnable runnable) {
    final TransientStoreSession superSession_7qmhta_a0a = DnqUtils.getCurrentTransientSession();
    if (superSession_7qmhta_a0a != null) {
      TransientStoreUtil.suspend(superSession_7qmhta_a0a);
    }
    try {
      final TransientStoreSession ts1_7qmhta_a0a = DnqUtils.beginTransientSession("execute_0", false);
      try {
        runnable.run();
      } catch (Throwable _ex_) {
        TransientStoreUtil.abort(_ex_, ts1_7qmhta_a0a);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(ts1_7qmhta_a0a);
      }
    } finally {
      // Resuming happens in the outer finally, so the suspended session comes back even if
      // beginning or committing the new session throws.
      if (superSession_7qmhta_a0a != null) {
        DnqUtils.resumeTransientSession(superSession_7qmhta_a0a);
      }
    }
  }
}
