/*
 * Holds the default values and the can-be-empty flag chosen for a bundle project field, then
 * writes them onto the field when applied. When the field may not be empty, apply also queues a
 * background job that gives issues with no value the new defaults. The setter replaces the whole
 * set each time, and apply always writes the flag last.
 */
package jetbrains.charisma.customfields.complex.common;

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

public class BundleFieldDefaultsInfo extends AbstractDefaultInfo<Entity> {

    private boolean canBeEmpty;
    /**
     * A set, so adding the same value twice stores it once, and the order of the values is not
     * kept.
     */
    private final Set<Entity> defaultValues = SetSequence.fromSet(new HashSet<Entity>());

    /**
     * The string goes to the base class unchanged; only the flag is kept here.
     */
    public BundleFieldDefaultsInfo(String val, boolean canBeEmpty) {
        super(val);
        this.canBeEmpty = canBeEmpty;
    }

    @Override
    public void setDefaultValues(Iterable<Entity> value) {
        // Clearing first makes each call replace the values rather than merge them with earlier
        // ones.
        SetSequence.fromSet(this.defaultValues).clear();
        SetSequence.fromSet(this.defaultValues).addSequence(Sequence.fromIterable(value));
    }

    @Override
    public Iterable<Entity> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public boolean canBeEmpty() {
        return canBeEmpty;
    }

    public void setCanBeEmpty(boolean canBeEmpty) {
        this.canBeEmpty = canBeEmpty;
    }

    @Override
    public void apply(final Entity field) {
        // The base class applies its own part first, and the bundle-specific defaults and flag
        // follow.
        super.apply(field);
        final Entity bundleField = DnqUtils.cast(field, "BundleProjectCustomField");

        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bundleField, "BundleProjectCustomField"))
                .setDefaultValues(defaultValues, bundleField);
        if (!canBeEmpty()) {
            PrimitiveAssociationSemantics.set(field, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
            // The intermediate commit saves the field and its new default values before the
            // background job is handed over.
            DnqUtils.getCurrentTransientSession().intermediateCommit();

            final UserActionJobContainer backgroundJobContainer = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
            // The job is registered under a title made from the prototype's name, with the field
            // passed in as well.
            backgroundJobContainer.getOrCreateJob(new Runnable() {
                @Override
                public void run() {
                    // only a transaction opened here is committed or aborted here
                    boolean newTransaction = DnqUtils.getCurrentTransientSession() == null;
                    TransientStoreSession session = DnqUtils.beginTransientSession("run_0");
                    try {
                        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))
                                .setDefaultValuesToIssuesWithNullValue(field);
                    } catch (Throwable e) {
                        if (newTransaction) {
                            TransientStoreUtil.abort(e, session);
                        }
                        // Runtime exceptions are rethrown as they are, and checked exceptions are
                        // wrapped, so run() can pass on any failure.
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        }
                        throw new RuntimeException(e);
                    } finally {
                        if (newTransaction) {
                            TransientStoreUtil.commit(session);
                        }
                    }
                }
            }, "Set default value to " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), field);
        }
        // Runs on both paths and writes the info's own flag, overwriting the temporary true set
        // above.
        PrimitiveAssociationSemantics.set(bundleField, "canBeEmpty", Boolean.valueOf(canBeEmpty()), Boolean.class);
    }

}
