/*
 * Signals that an entity's local copy and its database copy carry different version numbers,
 * keeping the entity and both numbers and putting all three into the message.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class VersionMismatchException extends EntityStoreException {

    private TransientEntity entity;
    private int localCopyVersion;
    private int databaseCopyVersion;

    public VersionMismatchException(TransientEntity entity, int localCopyVersion, int databaseCopyVersion) {
        super("Version mismatch for " + entity + ". Local version=" + localCopyVersion + ", database version=" + databaseCopyVersion);
        this.entity = entity;
        this.localCopyVersion = localCopyVersion;
        this.databaseCopyVersion = databaseCopyVersion;
    }
}
