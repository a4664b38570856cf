/*
 * Supplies the step titles shown by the field wizard. The first title depends on whether a project
 * is already known, and the middle bundle steps depend on whether a fourth step is asked for.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class MasterStepsNames {

    private static final String STEP_1 = "Select project";
    private static final String STEP_11 = "Select field to attach";
    private static final String STEP_2 = "Select bundle";
    private static final String STEP_3 = "Edit bundle";
    private static final String STEP_4 = "Empty field value(s)";

    /**
     * A null project gives "Select project"; any other value gives "Select field to attach".
     */
    public static String getFirstStep(final Object project) {
        return project == null ? STEP_1 : STEP_11;
    }

    // the bundle steps are only listed when step4 is given
    public static Iterable<String> getStepsNames(final Object project, final String step4) {
        // Only whether step4 is null matters; the fourth title is always the constant. For
        // example, a non-null project with a null step4 yields "Select field to attach", "Empty
        // field value(s)".
        final String step1 = getFirstStep(project);
        if (step4 != null) {
            return ListSequence.fromListAndArray(new ArrayList<String>(), step1, STEP_2, STEP_3, STEP_4);
        } else {
            return ListSequence.fromListAndArray(new ArrayList<String>(), step1, STEP_4);
        }

    }

}
