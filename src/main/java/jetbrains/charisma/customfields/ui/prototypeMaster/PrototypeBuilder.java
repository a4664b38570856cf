/*
 * Drives a multi-step wizard that creates or edits a custom field prototype through a draft
 * entity. The constructor picks a Scenario from the old prototype and how many projects use it.
 * defineEditablePrototype then builds or rebuilds the draft as the user picks a name and type.
 * executePostponedTasks applies the result, either merging the draft back into the old prototype
 * or queuing a background job that moves the chosen projects onto the draft. Step enablement, step
 * names and the warning text all come from the scenario and the draft's field type, which these
 * calls share as state.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Wizard state kept between UI steps. The affected projects are read when moveToNew runs, so in
 * the clone scenario they need to be set before executePostponedTasks.
 */
public class PrototypeBuilder {
    private Entity myOldPrototype;
    /**
     * Number of projects using the old prototype, or 0 when there is no old prototype.
     */
    private int myOldPrototypeUsage;
    /**
     * Entity being edited by the wizard; stays null until defineEditablePrototype builds it, and
     * is never built in WAIT_FOR_REFINEMENT.
     */
    private Entity myDraftPrototype;
    private Iterable<Entity> myAffectedProjects;
    /**
     * Chosen in the constructor, but the public setter can replace it; most other methods branch
     * on it.
     */
    private Scenario myScenario;

    public PrototypeBuilder(Entity old) {
        setOldPrototype(old);
        // Runs after setOldPrototype because the scenario is derived from the old prototype.
        defineScenario();
    }

    private void defineScenario() {
        if (EntityOperations.equals(getOldPrototype(), null)) {
            setScenario(Scenario.CREATE_NEW_CAN_CHANGE_TYPE);
            setOldPrototypeUsage(0);
        } else {
            // Counts the projects that use the old prototype, so the wizard can tell a shared
            // field from a private one.
            setOldPrototypeUsage(QueryOperations.getSize(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).getProjects(getOldPrototype())));
            // For example, a field used by 3 projects gets WAIT_FOR_REFINEMENT, while one used by
            // 0 or 1 is edited in place. CLONE_OLD_CAN_CONVERT_TYPE is never chosen here; only
            // setScenario can set it.
            if (getOldPrototypeUsage() > 1) {
                setScenario(Scenario.WAIT_FOR_REFINEMENT);
            } else {
                setScenario(Scenario.EDIT_OLD_CAN_CONVERT_TYPE);
            }
        }
    }


    /**
     * Can be called repeatedly as the user changes the name or type; the draft is only rebuilt
     * when the type changes.
     */
    public void defineEditablePrototype(final String name, CustomFieldType newType) {
        if (!EntityOperations.equals(getDraftPrototype(), null)) {
            // A different type needs a new draft, so the current one is deleted; the assert
            // requires that it was never stored.
            if (newType != ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype())) {
                assert EntityOperations.isNew(getDraftPrototype());
                EntityOperations.remove(getDraftPrototype());
                setDraftPrototype(null);
            } else {
                // Same type: only the name is updated, so other edits already made on the draft
                // are kept.
                PrimitiveAssociationSemantics.set(getDraftPrototype(), "name", name, String.class);
            }
        }

        // In WAIT_FOR_REFINEMENT the switch falls to default and no draft is created.
        if (EntityOperations.equals(getDraftPrototype(), null)) {
            switch (getScenario()) {
                case CREATE_NEW_CAN_CHANGE_TYPE:
                    setDraftPrototype(CustomFieldPrototypeImpl.constructor(name, newType));
                    break;
                case EDIT_OLD_CAN_CONVERT_TYPE:
                    // The clone carries the old prototype's settings under the new name and type;
                    // mergeToOld later copies it back onto the old prototype.
                    setDraftPrototype(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).createModifiedClone(name, newType, getOldPrototype()));
                    break;
                case CLONE_OLD_CAN_CONVERT_TYPE:
                    setDraftPrototype(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).createModifiedClone(name, newType, getOldPrototype()));
                    // A clone covers only the selected projects, so it is not attached
                    // automatically.
                    PrimitiveAssociationSemantics.set(getDraftPrototype(), "autoAttached", Boolean.valueOf(false), Boolean.class);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * When editing, the old prototype's own name does not count as a clash, so keeping the name
     * passes. In every other scenario, any prototype with that name makes the name invalid.
     */
    public boolean isValidName(final String name) {
        if (getScenario() == Scenario.EDIT_OLD_CAN_CONVERT_TYPE) {
            return QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)), QueryOperations.singleton(getOldPrototype())));
        } else {
            return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)));
        }
    }


    /**
     * Reports success when there is no draft or it is not auto-attached, and returns false only
     * when the type's check throws ConstraintsValidationException.
     */
    public boolean checkAutoAttachedConstraints() {
        try {
            if (!EntityOperations.equals(getDraftPrototype(), null)
                    && (Boolean) PrimitiveAssociationSemantics.get(getDraftPrototype(), "autoAttached", Boolean.class, Boolean.valueOf(false))) {
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype()).checkAutoAttachedConstraints(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"));
            }
            return true;
        } catch (ConstraintsValidationException ex) {
            return false;
        }
    }

    /**
     * In the create and wait scenarios nothing is done here.
     */
    public void executePostponedTasks() {
        if (getScenario() == Scenario.CLONE_OLD_CAN_CONVERT_TYPE) {
            moveToNew();
        } else if (getScenario() == Scenario.EDIT_OLD_CAN_CONVERT_TYPE) {
            mergeToOld();
        }
    }

    private void moveToNew() {
        // Commits the pending changes, including the draft, before the job is queued, so the job
        // works on entities that are already stored.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Copied into final locals because the anonymous Runnable can only capture final
        // variables, and it runs after this method returns.
        final Entity from = getOldPrototype();
        final Entity to = getDraftPrototype();
        final Iterable<Entity> affectedProjects = getAffectedProjects();
        UserActionJob job = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
            public void run() {
                // When a session is already current, the job joins it and leaves commit or abort
                // to the session's owner.
                boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
                TransientStoreSession session = DnqUtils.beginTransientSession("run_0");
                try {
                    CustomFieldPrototypeImpl.moveProjects(affectedProjects, from, to);
                } catch (Throwable ex) {
                    if (ownsSession) {
                        TransientStoreUtil.abort(ex, session);
                    }
                    // Unchecked exceptions are rethrown unchanged; checked ones are wrapped so
                    // run() can throw them.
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
        }, "Move some projects from " + PrimitiveAssociationSemantics.get(from, "name", String.class, null) + " custom field to " + PrimitiveAssociationSemantics.get(to, "name", String.class, null) + " custom field", from, to);

        job.registerJobFinishedHandler(new JobHandler() {
            public void handle(Job job) {

            }
        });
    }

    /**
     * Applies the edit in place. The old prototype is converted to the draft's type, gets the
     * draft's defaults, properties and permissions, and then the draft is deleted.
     */
    private void mergeToOld() {
        CustomFieldType newType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype());
        // Conversion comes first, so the defaults copied next match the new type.
        convert(getOldPrototype(), newType);
        // Defaults are copied only when the draft has them; otherwise the old prototype keeps its
        // own.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"), null)) {
            ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getDraftPrototype(), "defaults"), "CustomFieldDefaults")).clone(getOldPrototype(), AssociationSemantics.getToOne(getDraftPrototype(), "defaults"));
        }
        PrimitiveAssociationSemantics.set(getOldPrototype(), "name", (String) PrimitiveAssociationSemantics.get(getDraftPrototype(), "name", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(getOldPrototype(), "aliases", (String) PrimitiveAssociationSemantics.get(getDraftPrototype(), "aliases", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(getOldPrototype(), "defaultVisibility", (Boolean) PrimitiveAssociationSemantics.get(getDraftPrototype(), "defaultVisibility", Boolean.class, null), Boolean.class);
        // An unset autoAttached on the draft is copied as false.
        PrimitiveAssociationSemantics.set(getOldPrototype(), "autoAttached", (Boolean) PrimitiveAssociationSemantics.get(getDraftPrototype(), "autoAttached", Boolean.class, Boolean.valueOf(false)), Boolean.class);
        DirectedAssociationSemantics.setToOne(getOldPrototype(), "writePermission", AssociationSemantics.getToOne(getDraftPrototype(), "writePermission"));
        DirectedAssociationSemantics.setToOne(getOldPrototype(), "readPermission", AssociationSemantics.getToOne(getDraftPrototype(), "readPermission"));

        // The draft was only a carrier for the changes, so it is removed and only the old
        // prototype remains.
        EntityOperations.remove(getDraftPrototype());
    }

    /**
     * With equal types nothing happens; otherwise the first registered converter whose from and to
     * types match the pair converts the prototype.
     */
    private void convert(Entity prototype, final CustomFieldType newType) {
        final CustomFieldType oldType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
        if (oldType != newType) {
            ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
                public boolean accept(CustomFieldConverter it) {
                    return it.getFrom() == oldType && it.getTo() == newType;
                }
            }).first().convert(prototype);
        }
    }

    /**
     * True only in the edit or clone scenario, when both prototypes exist and their types differ.
     * For example, editing a field while keeping its type gives false.
     */
    private boolean isConversionRequired() {
        return (getScenario() == Scenario.EDIT_OLD_CAN_CONVERT_TYPE
                || getScenario() == Scenario.CLONE_OLD_CAN_CONVERT_TYPE)
                && !EntityOperations.equals(getOldPrototype(), null)
                && !EntityOperations.equals(getDraftPrototype(), null)
                && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getOldPrototype(), "CustomFieldPrototype")).getType(getOldPrototype())
                != ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype());
    }

    private boolean isCloningRequired() {
        return getScenario() == Scenario.CLONE_OLD_CAN_CONVERT_TYPE;
    }

    /**
     * Builds the confirmation text for the irreversible parts of the change; with neither cloning
     * nor conversion, as in the create scenario, it returns an empty string.
     */
    public String getWarningMessage() {
        boolean cloning = isCloningRequired();
        boolean conversion = isConversionRequired();
        if (cloning && conversion) {
            return "The field will be changed in selected projects and field type will be converted. Once made, these changes cannot be reverted. Do you want to continue?";
        } else if (cloning) {
            return "The field will be changed in selected projects. Once made, this change cannot be reverted. Do you want to continue?";
        } else if (conversion) {
            return "The field type will be converted. You will not be able to revert this operation. Do you want to continue?";
        }
        return "";
    }

    /**
     * Steps 0 and 1 are always enabled. Step index i from 2 up asks the draft's type for its step
     * i+1 page, so steps 2 and 3 need a draft. Step 4 is never enabled.
     */
    public boolean isStepEnabled(int step) {
        switch (step) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return !EntityOperations.equals(getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep3() != null;
            case 3:
                return !EntityOperations.equals(getDraftPrototype(), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep4() != null;
            case 4:
                return false;
            default:
                return false;
        }
    }

    /*
    @param step index from 0 to 4 inclusive
     */
    public boolean isFinishEnabled(int step) {
        // Cloning must pass through project selection and type, so finish is offered from step 2;
        // every other scenario allows it from step 1.
        switch (getScenario()) {
            case CLONE_OLD_CAN_CONVERT_TYPE:
                return step>1;
            default:
                return step>=1;
        }
    }

    /**
     * endStep is 2 without a draft or without a step-3 page, 3 with step 3 but no step 4, and 4
     * with both. For example, startStep 1 with only step 3 gives the names for indices 1 to 3.
     */
    public Iterable<String> getAccessibleStepNames(int startStep) {
        int endStep = 2;
        if (!EntityOperations.equals(getDraftPrototype(), null)) {
            if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep3() == null) {
                endStep = 2;
            } else {
                if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getDraftPrototype(), "CustomFieldPrototype")).getType(getDraftPrototype()).getPrototypeStep4() == null) {
                    endStep = 3;
                } else {
                    endStep = 4;
                }
            }
        }
        return PrototypeMasterStepNames.getStepNames(startStep, endStep);
    }

    public Entity getOldPrototype() {
        return myOldPrototype;
    }

    private void setOldPrototype(Entity value) {
        myOldPrototype = value;
    }

    public int getOldPrototypeUsage() {
        return myOldPrototypeUsage;
    }

    private void setOldPrototypeUsage(int value) {
        myOldPrototypeUsage = value;
    }

    public Entity getDraftPrototype() {
        return myDraftPrototype;
    }

    private void setDraftPrototype(Entity value) {
        myDraftPrototype = value;
    }

    public Iterable<Entity> getAffectedProjects() {
        return myAffectedProjects;
    }

    public void setAffectedProjects(Iterable<Entity> value) {
        myAffectedProjects = value;
    }

    public Scenario getScenario() {
        return myScenario;
    }

    public void setScenario(Scenario value) {
        myScenario = value;
    }
}
