/*
 * Helpers that keep bundle and field editing in step with background jobs tracked by the
 * userActionJobContainer bean. getEditableAndListen decides whether a bundle may be edited and,
 * while a job on it is unfinished, hooks a template refresh to the job's end.
 * getNotAccessibleFields lists a bundle's fields that have unfinished jobs, and deleteField runs a
 * field deletion as such a job, with the field given as its last argument. The container is
 * fetched from ServiceLocator on each use rather than held.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JobUtil {
  private JobUtil() {
  }

  public static boolean getEditableAndListen(final Entity bundle, final TemplateComponent template) {
    if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(bundle)) {
      // When any job for the bundle finishes, the handler refreshes the template and then shows
      // the message through the error-message response.
      final JobHandler handler = new JobHandler() {
        public void handle(Job job) {
          Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
          Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, "Bundle was successfully cloned"));
        }
      };
      // The same handler instance is registered on every job mapped to the bundle.
      MapSequence.fromMap(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getJobsForParams(bundle)).visitAll(new IVisitor<IMapping<String, UserActionJob>>() {
        public void visit(IMapping<String, UserActionJob> it) {
          it.value().registerJobFinishedHandler(handler);
        }
      });
    }
    // The unfinished-job test is repeated after registration, so the result is true only if the
    // user holds UPDATE access on the bundle and no job for it is unfinished.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isAccessible(OperationImpl.UPDATE.get(), bundle) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(bundle));
  }

  public static Iterable<Entity> getNotAccessibleFields(Entity bundle) {
    Set<Entity> result = SetSequence.fromSet(new HashSet<Entity>());
    // If the container holds no jobs at all, no child needs checking and the empty set is returned
    // at once.
    if (!(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasJobs())) {
      return result;
    }
    // Each Field among the bundle's children is tested; the set holds each field at most once.
    for (Entity field : new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))) {
      if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(field)) {
        SetSequence.fromSet(result).addElement(field);
      }
    }
    return result;
  }

  public static void deleteField(final Entity field, final TemplateComponent template, final boolean editable) {
    // The editable flag from the caller is the whole access rule here; checkAccess receives it
    // together with the message to use when it is false.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }, "You have no rights to delete value.");
    FieldImpl fieldImpl = ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field"));
    // Fields that canDelete rejects are not queued; the user gets an error message instead.
    if (fieldImpl.canDelete(field)) {
      // The current thread is on the rule engine's ignore list while the job is queued and the
      // session is committed, and is removed in finally even if either step throws.
      try {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
          public void run() {
            // data is true only when no session was open on entry; only then does the job abort on
            // failure or commit at the end, leaving any outer session to its owner.
            boolean data = DnqUtils.getCurrentTransientSession() == null;
            final TransientStoreSession transientSession = DnqUtils.beginTransientSession("run_0");
            try {
              {
                FieldImpl.deleteField(field);
              }
            } catch (Throwable ex) {
              if (data) {
                TransientStoreUtil.abort(ex, transientSession);
              }
              if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
              }
              throw new RuntimeException(ex);
            } finally {
              if (data) {
                TransientStoreUtil.commit(transientSession);
              }
            }
          }
        }, "Delete field " + PrimitiveAssociationSemantics.get(field, "name", String.class, null) + " from bundle " + PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(field, "bundle")), "name", String.class, null), field);
        // The job above is labelled with the field and bundle names and gets the field itself as
        // its last argument, the same object getNotAccessibleFields checks with
        // hasNotFinishedJobForParams. This line then commits the caller's current session in
        // between, while the rule engine still ignores this thread.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } finally {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } else {
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, "You can\'t delete this value, because it is used in custom fields, that can\'t be empty."));
    }
  }
}
