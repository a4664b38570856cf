/*
 * Wraps a prototype entity that already exists, so the wizard can treat it like any other
 * prototype choice. The name is read from the entity's "name" property, and the type comes from
 * the CustomFieldPrototype persistent class. clear does nothing, because the only state is the
 * final prototype reference. checkRemoved throws a MasterException once the entity has been
 * removed.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExistingPrototypeInfo implements PrototypeInfo {

    private final Entity prototype;

    public ExistingPrototypeInfo(final Entity prototype) {
        this.prototype = prototype;
    }

    @Override
    public void clear() {
    }

    @Override
    public Entity getPrototype() {
        return prototype;
    }

    @Override
    public String getName() {
        return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    }

    @Override
    public CustomFieldType getType() {
        // The entity is passed both to look up its persistent class instance and again to getType,
        // which reads the type from it.
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
    }

    @Override
    public void checkRemoved() throws MasterException {
        if (EntityOperations.isRemoved(prototype)) {
            throw new MasterException("Prototype was removed");
        }
    }

}
