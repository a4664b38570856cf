/*
 * Resolves an enum reference to a user group by looking up the reference's value as a group name.
 * A null reference yields null without any lookup.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.Entity;

public class GroupReferenceResolver implements EnumReferenceResolver<Entity> {
    public String getTypeName() {
        return "UserGroup";
    }

    public Entity resolve(EnumReference enumReference) {
        if (enumReference == null) return null;
        final String groupName = enumReference.getValue();
        return UserGroupImpl.findUserGroup(groupName);
    }
}
