/*
 * Resolves values of a custom reference field on an issue for workflow code. When the generic
 * enum-reference lookup finds nothing, the value is built from the reference's text by the
 * project's custom field for this prototype. Writes go through the field prototype instead of
 * setting a link directly.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomReferenceFieldValueResolver extends ReferencePropertyValueResolver {
    private Entity project;
    private Entity prototype;

    public CustomReferenceFieldValueResolver(AssociationEndMetaData opposite, Entity project, Entity prototype, EnumReferenceResolver enumReferenceResolver) {
        super(opposite, enumReferenceResolver);
        this.project = project;
        this.prototype = prototype;
    }

    @Override
    protected Object resolveEnumReference(EnumReference enumReference) {
        // The base lookup runs first, so a value it resolves wins; the project custom field is
        // consulted only when it returns null.
        Object value = super.resolveEnumReference(enumReference);
        if (value == null) {
            // The project custom field binds the prototype to this project; without it the string
            // cannot be interpreted, so the field is reported as unknown.
            final Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
            if (EntityOperations.equals(projectCustomField, null)) {
                throw new UnknownFieldException("IssueCustomField", getPropertyName());
            }
            // The reference's raw string is handed to the project field, which creates the
            // matching value from it.
            value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromString(enumReference.getValue(), projectCustomField);
        }
        return value;
    }

    public void set(Entity entity, Object value) {
        // Unwrapping first turns a wrapper or enum reference into a stored value, possibly via the
        // resolveEnumReference override above, before the prototype stores it on the entity cast
        // to Issue.
        value = unwrap(value);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(DnqUtils.cast(entity, "Issue"), value, prototype);
    }
}
