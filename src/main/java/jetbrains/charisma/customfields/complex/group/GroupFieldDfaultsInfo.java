/*
 * Holds the default values and the "can be empty" flag chosen for a group custom field, and writes
 * them onto a field entity when applied. apply first lets the base class apply its part and then
 * stores the default group set on the field. When the field must not be empty, it queues a
 * background job that fills in those defaults on issues that have no value. Only then is the final
 * flag written.
 */
package jetbrains.charisma.customfields.complex.group;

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

public class GroupFieldDfaultsInfo extends AbstractDefaultInfo<Entity> {

  private boolean canBeEmpty;
  /**
   * Being a set, it collapses duplicate entities; setDefaultValues clears it before adding, so
   * each call replaces the whole set.
   */
  private final Set<Entity> defaultValues = SetSequence.fromSet(new HashSet<Entity>());


  public GroupFieldDfaultsInfo(String emptyFieldText, boolean canBeEmpty) {
    super(emptyFieldText);
    this.canBeEmpty = canBeEmpty;
  }


  public void setDefaultValues(Iterable<Entity> values) {
    SetSequence.fromSet(defaultValues).clear();
    SetSequence.fromSet(defaultValues).addSequence(Sequence.<Entity>fromIterable(values));
  }


  public Iterable<Entity> getDefaultValues() {
    return defaultValues;
  }


  public boolean canBeEmpty() {
    return this.canBeEmpty;
  }


  public void setCanBeEmpty(boolean value) {
    this.canBeEmpty = value;
  }


  public void apply(Entity field) {
    super.apply(field);
    final Entity groupField = DnqUtils.cast(field, "GroupProjectCustomField");
    ((GroupProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(groupField, "GroupProjectCustomField")).setDefaultValues(defaultValues, groupField);
    // The field is first stored as allowed to be empty and committed mid-transaction before the
    // job is queued; the real flag is written only at the end of apply.
    if (!(canBeEmpty)) {
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The job may run where a session is already open; it then joins that session and leaves
          // commit and abort to its owner.
          boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession session = DnqUtils.beginTransientSession("run_0");
          try {
            ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setDefaultValuesToIssuesWithNullValue(field);
          } catch (Throwable ex) {
            if (ownsSession) {
              TransientStoreUtil.abort(ex, session);
            }

            // Runtime exceptions are rethrown as they are, and checked throwables are wrapped, so
            // the job's caller always gets an unchecked exception.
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
      }, "Set default values to field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), field);
    }
    PrimitiveAssociationSemantics.set(groupField, "canBeEmpty", canBeEmpty, Boolean.class);
  }

}
