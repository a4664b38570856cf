/*
 * Resolves a primitive-typed custom field on an issue: the superclass is given the prototype's id
 * as the property name and a primitive type name derived from the prototype's declared type, and
 * writes go through the prototype.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomSimpleFieldValueResolver extends SimplePropertyValueResolver {
    private Entity prototype;

    public CustomSimpleFieldValueResolver(Entity prototype) {
        // Both constructor arguments are read from the same prototype, so this resolver's name and
        // type always match that field.
        super(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype),
                YPrimitiveType.getPrimitiveTypeName(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getName()));
        this.prototype = prototype;
    }

    public void set(Entity target, Object value) {
        // The value is unwrapped before the prototype's setValue stores it on the target cast to
        // Issue.
        value = unwrap(value);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(DnqUtils.cast(target, "Issue"), value, prototype);
    }
}
