/*
 * Supplies the predefined due-date field as a plain date custom field with no defaults entity, no
 * migration of old values, and "No date" as its empty text; isAutoAttached returns false for it.
 */
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueDueDateSuppliedField extends BaseSuppliedField {


    public void insertMissingValues(final String oldEntityNameProperty, final Iterable<Entity> oldValuesNames) {

    }

    protected CustomFieldType getCustomFieldType() {
        return (DateFieldType) ServiceLocator.getBean("dateFieldType");
    }

    protected Entity createDefaults() {
        return null;
    }

    @Override
    public boolean isAutoAttached() {
        return false;
    }

    @Override
    public String getEmptyFieldText() {
        return "No date";
    }
}
