/*
 * Lists the wizard modes, each with the step index its wizard starts at, a dialog title, and
 * whether the field type may be freely changed.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

public enum Scenario {
    CREATE_NEW_CAN_CHANGE_TYPE(1, "Create custom field", true),
    EDIT_OLD_CAN_CONVERT_TYPE(1, "Edit custom field", false),
    CLONE_OLD_CAN_CONVERT_TYPE(1, "Clone custom field", false),
    /**
     * Starts at step 0, "Select projects", unlike the other modes.
     */
    WAIT_FOR_REFINEMENT(0, "Edit custom field", false);

    private int startStep;
    private String title;
    private boolean canChangeType;

    private Scenario(int startStep, String title, boolean canChangeType) {
        this.startStep = startStep;
        this.title = title;
        this.canChangeType = canChangeType;
    }

    public int getStartStep() {
        return startStep;
    }

    public String getTitle() {
        return title;
    }

    public boolean canChangeType() {
        return canChangeType;
    }
}
