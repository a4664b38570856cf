/*
 * Wraps a single version field so that its possible values come from
 * VersionsUtil.getPossibleValuesForVersionField, applied to the inherited field.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.exodus.database.Entity;

public class SingleVersionFieldWrapper extends SingleBundleFieldWrapper {
    public SingleVersionFieldWrapper(Entity entity, Entity projectCustomField) {
        super(entity, projectCustomField);
    }

    @Override
    public Iterable<Entity> getPossibleValues() {
        return VersionsUtil.getPossibleValuesForVersionField(field);
    }
}
