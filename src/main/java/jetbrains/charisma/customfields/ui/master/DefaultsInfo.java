/*
 * Contract for a field's empty-value text and default values, which apply writes onto a field
 * entity.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.exodus.database.Entity;

public interface DefaultsInfo<T> {

    String getEmptyFieldText();

    void setEmptyFieldText(String newText);

    boolean canBeEmpty();

    Iterable<T> getDefaultValues();

    void setDefaultValues(Iterable<T> newValues);

    void apply(final Entity field);
}
