/*
 * Runs background work inside a transient store session, with the web bean container and the user
 * that were current when the job object was built. Field initializers capture both on the
 * constructing thread. Later, on the processor's thread, execute installs that container, opens or
 * joins a session, and sets a temporary server principal for the length of doExecute. Afterward it
 * clears the principal and the container again. The static execute helpers wrap a no-argument
 * closure in an anonymous subclass and queue it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public abstract class TransactionalImpersonatingJob extends Job {
  /**
   * Captured at construction on the queuing thread, because the job later runs on a processor
   * thread whose scope may hold another container or none.
   */
  private BeanContainer beanContainer = WebLocalScope.getContainer();
  private final Entity currentUser = CurrentUserResidence.getResident();

  @Override
  protected final void execute() throws Throwable {
    WebLocalScope.setLocalBeanContainer(beanContainer);
    try {
      // If this thread already has a session, the job joins it, and its owner decides whether to
      // abort or commit.
      boolean existingSession = DnqUtils.getCurrentTransientSession() != null;
      TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");

      try {
        // run the job on behalf of the user who created it
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(currentUser);
          doExecute();
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      } catch (Throwable e) {
        // Abort only applies to a session this job opened itself.
        if (!existingSession) {
          TransientStoreUtil.abort(e, session);
        }
        // Unchecked throwables propagate as they are, and checked ones are wrapped, so the
        // processor sees only a RuntimeException.
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
      } finally {
        if (!existingSession) {
          TransientStoreUtil.commit(session);
        }
      }
    } finally {
      // Runs after the session block, so the bean container stays installed through commit or
      // abort.
      WebLocalScope.removeLocalBeanContainer();
    }
  }

  public abstract void doExecute();

  public static void execute(final JobProcessor proc, final Priority priority, final _FunctionTypes._void_P0_E0 job) {
    proc.queue(new TransactionalImpersonatingJob() {
      @Override
      public void doExecute() {
        job.invoke();
      }
    }, priority);
  }

  /**
   * Convenience overload that queues with Priority.normal.
   */
  public static void execute(final JobProcessor proc, final _FunctionTypes._void_P0_E0 job) {
    execute(proc, Priority.normal, job);
  }
}
