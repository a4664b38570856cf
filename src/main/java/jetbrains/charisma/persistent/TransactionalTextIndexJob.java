/*
 * Decorates another job so that it runs inside a transient store session. A session is opened only
 * when the executing thread has none; that session is aborted on failure and committed at the end.
 * The newDecoratorJob overrides let the decorator framework wrap further jobs in this same
 * decorator, with or without a priority.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TransactionalTextIndexJob extends DecoratorJob {
  public TransactionalTextIndexJob() {
    super();
  }

  public TransactionalTextIndexJob(Job decorated) {
    // The decorator is bound to the same processor as the job it wraps.
    super(decorated.getProcessor(), decorated);
  }

  public TransactionalTextIndexJob(Job decorated, Priority priority) {
    super(decorated.getProcessor(), priority, decorated);
  }

  @Override
  public void execute() throws Throwable {
    // When a session already exists, the decorated job joins it and leaves ending it to its owner.
    boolean existingSession = DnqUtils.getCurrentTransientSession() != null;
    TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");

    try {
      executeDecorated();
    } catch (Throwable e) {
      if (!existingSession) {
        TransientStoreUtil.abort(e, session);
      }
      // Checked throwables are wrapped in RuntimeException, and unchecked ones are rethrown as
      // they are.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (!existingSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @Override
  public TransactionalTextIndexJob newDecoratorJob(Job decorated) {
    return new TransactionalTextIndexJob(decorated);
  }

  @Override
  public TransactionalTextIndexJob newDecoratorJob(Job decorated, Priority priority) {
    return new TransactionalTextIndexJob(decorated, priority);
  }
}
