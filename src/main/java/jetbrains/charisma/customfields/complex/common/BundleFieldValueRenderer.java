/*
 * Renders bundle values for display, sorting them by ordinal and showing each one through its
 * Field presentation.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleFieldValueRenderer extends DefaultFieldValueRenderer<Entity> {
    public BundleFieldValueRenderer(String emptyFieldText, boolean multiValue) {
        super(emptyFieldText, multiValue);
    }

    @Override
    protected Iterable<Entity> sort(Iterable<Entity> values) {
        // Sorts by ascending "ordinal", so values appear in bundle order rather than by name.
        return QueryOperations.query(values, "Field", new SortByProperty(null, "ordinal", true));
    }

    @Override
    protected String renderValue(Entity value, DetalizationLevel detalizationLevel) {
        // The text shown for each value comes from FieldImpl.getPresentation; the detail level is
        // not used.
        return ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getPresentation(value);
    }
}
