/*
 * Holds the default-value settings for a user custom field: a set of default user entities and a
 * flag saying whether the field may stay empty. apply writes these settings onto a project custom
 * field. It first runs the base class's apply, then passes the default set to the
 * UserProjectCustomField. When the field must not be empty, it also queues a background job that
 * fills in defaults on issues whose value is null. Finally it stores the flag.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.ui.master.AbstractDefaultInfo;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserFieldDefaultsInfo extends AbstractDefaultInfo<Entity> {
  /**
   * Backed by a HashSet, so duplicate users collapse into one entry and the input order is not
   * kept.
   */
  private Set<Entity> defaultValues = SetSequence.fromSet(new HashSet<Entity>());
  private boolean canBeEmpty;

  public UserFieldDefaultsInfo(String emtyFieldText, boolean canBeEmpty) {
    super(emtyFieldText);
    this.canBeEmpty = canBeEmpty;
  }

  @Override
  public void setDefaultValues(Iterable<Entity> values) {
    // Clearing before adding replaces the defaults instead of merging them. An empty iterable
    // leaves no defaults at all.
    SetSequence.fromSet(defaultValues).clear();
    SetSequence.fromSet(defaultValues).addSequence(Sequence.<Entity>fromIterable(values));
  }

  @Override
  public Iterable<Entity> getDefaultValues() {
    // Returns the live internal set, not a copy, so a caller that changes it also changes what
    // apply writes.
    return defaultValues;
  }

  @Override
  public boolean canBeEmpty() {
    return canBeEmpty;
  }

  public void setCanBeEmty(boolean value) {
    canBeEmpty = value;
  }

  @Override
  public void apply(final Entity field) {
    super.apply(field);
    Entity userField = DnqUtils.<Entity>cast(field, "UserProjectCustomField");
    UserProjectCustomFieldImpl userFieldImpl = (UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(userField, "UserProjectCustomField");
    userFieldImpl.setDefaultValues(defaultValues, userField);
    if (!(canBeEmpty)) {
      // Inside this branch the flag is false, yet the field's canBeEmpty is first set to true and
      // committed. The committed state therefore still allows empty values while the job is
      // queued. The final assignment below then writes false.
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The job may run with or without an enclosing session. needsTransaction records that no
          // session existed, and only in that case is the session begun here aborted or committed.
          boolean needsTransaction = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession transientSession = DnqUtils.beginTransientSession("run_0");
          try {
            ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setDefaultValuesToIssuesWithNullValue(field);
          } catch (Throwable _ex_) {
            if (needsTransaction) {
              TransientStoreUtil.abort(_ex_, transientSession);
            }
            // Runtime exceptions are rethrown unchanged and checked ones are wrapped, which keeps
            // Runnable.run's signature.
            if (_ex_ instanceof RuntimeException) {
              throw (RuntimeException)_ex_;
            } else {
              throw new RuntimeException(_ex_);
            }
          } finally {
            if (needsTransaction) {
              TransientStoreUtil.commit(transientSession);
            }
          }
        }
      }, "Set default values to field" + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)), field);
    }
    // Runs in both branches and stores the real flag on the user-typed view of the field.
    PrimitiveAssociationSemantics.set(userField, "canBeEmpty", canBeEmpty, Boolean.class);
  }
}
