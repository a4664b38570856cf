/*
 * Describes the date custom field type, whose values are Long numbers. It supplies a
 * `DateFieldWrapper` for reading and writing values, a keyword installer that turns field entities
 * into `ParserDateField` objects, and a `DateFieldValueRenderer` for display.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class DateFieldType extends SimpleCustomFieldType<Long> {

    /**
     * Parses a decimal string, so "123" gives 123L. Input that is not a number, such as "abc",
     * gives null instead of an exception, and so does null input, because `Long.valueOf(null)`
     * throws `NumberFormatException`.
     */
    @Override
    public Long createValueFromString(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public CustomFieldWrapper getFieldWrapper(Entity issue, Entity field) {
        return new DateFieldWrapper(issue, field);
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        // The installer's `toField` wraps each field entity in a `ParserDateField`.
        return new CustomFieldKeyWordInstaller<ParserDateField>(this){
            @Override
            protected ParserDateField toField(Entity entity) {
                return new ParserDateField(entity);
            }
        };
    }

    @Override
    public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
        // Passes along this type's multi-value setting and the text to show for a missing value.
        return new DateFieldValueRenderer(nullValueText, isMultiValue());
    }
}
