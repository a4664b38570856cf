/*
 * Callback contract: processClone receives a cloned custom field entity and its original.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.database.Entity;

public abstract class CustomFieldCloneHandler {

    public abstract void processClone(final Entity pcfClone, final Entity pcfOriginal);
}
