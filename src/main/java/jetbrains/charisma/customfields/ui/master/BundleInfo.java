/*
 * Contract for the bundle picked in the field wizard: naming, new-or-existing choice, removal
 * check and applying it to a field.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.exodus.database.Entity;

public interface BundleInfo<E extends Entity> {

    String getName();

    E getBundle();

    boolean willCreateNew();

    void clear();

    void checkRemoved() throws MasterException;

    void apply(final Entity field) throws MasterException;
}
