/*
 * Supplies the predefined assignee field as a single-user custom field whose empty value reads
 * "Unassigned". New defaults get attach-bundle policy 2. When a project field is built from a
 * user-typed prototype whose defaults have policy 0 and no bundle, those defaults are switched to
 * 2 before the base class builds the field. insertMissingValues does nothing, so no old values are
 * carried over.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserCustomFieldDefaultsImpl;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAssigneeSuppliedField extends BaseSuppliedField {

    public void insertMissingValues(final String oldEntityNameProperty, Iterable<Entity> oldValuesNames) {

    }

    protected CustomFieldType getCustomFieldType() {
        return (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType");
    }

    protected Entity createDefaults() {
        Entity defaults = UserCustomFieldDefaultsImpl.constructor();
        // This is the same policy value 2 that createProjectFieldFromPrototype writes onto
        // bundle-less prototype defaults, so fresh defaults and upgraded ones agree.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", Byte.valueOf((byte) 2), Byte.class);
        PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);
        return defaults;
    }

    public String getEmptyFieldText() {
        return "Unassigned";
    }

    @Override
    protected Entity createProjectFieldFromPrototype(final Entity project, final Entity prototype) {
        // Only prototypes whose type is a user field type are touched; any other prototype goes
        // straight to the base class.
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof UserFieldType) {
            Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults");

            // The policy is read with 0 as the fallback, so an unset policy counts as 0 and can
            // also be upgraded.
            if (((Byte) PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))).byteValue() == 0) {
                if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) {
                    // Written onto the prototype's defaults before the base call below, so the
                    // base class already sees policy 2 when it builds the project field.
                    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", Byte.valueOf((byte) 2), Byte.class);
                }
            }
        }
        return super.createProjectFieldFromPrototype(project, prototype);
    }
}
