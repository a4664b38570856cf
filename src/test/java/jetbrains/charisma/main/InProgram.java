package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.WebLocalScope;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

/**
 * Test helper: work done in-process in the running program, in one transient session committed at
 * the end (aborted on failure), with root as the current user.
 */
public class InProgram {
  public interface Work<T> {
    T run() throws Exception;
  }

  public static <T> T inSession(Work<T> work) throws Exception {
    RunningProgram.get();
    // as the program's own job threads do: this thread works in the program's bean container
    WebLocalScope.setLocalBeanContainer(WebLocalScope.CONTAINERS.values().iterator().next());
    TransientStoreSession s = DnqUtils.beginTransientSession("test");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(users().getRoot());
      T result = work.run();
      TransientStoreUtil.commit(s);
      return result;
    } catch (Exception e) {
      if (s.isOpened()) {
        TransientStoreUtil.abort(s);
      }
      throw e;
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  public static UserService users() {
    return (UserService) ServiceLocator.getBean("userService");
  }

  public static Entity issue(long number) {
    Entity project = ProjectImpl.findProject(PreparedDatabase.PROJECT);
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new PropertyEqual("numberInProject", number)));
  }
}
