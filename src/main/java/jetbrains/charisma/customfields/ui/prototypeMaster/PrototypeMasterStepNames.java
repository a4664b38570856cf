/*
 * Maps wizard step indices 0 to 4 to display names and returns the names in an inclusive index
 * range.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class PrototypeMasterStepNames {
    public static Iterable<String> getStepNames(int startStep, int endStep) {
        // Passing endStep + 1 to page makes endStep inclusive.
        return ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<String>(), "Select projects", "Select field type", "Set field properties", "Select default bundle", "Select default values")).page(startStep, endStep + 1);
    }
}
