/*
 * Holds the fixed set of permission entities that defines a reporter: reading, creating and
 * linking issues, adding attachments, reading, creating, updating and deleting comments, and
 * reading and updating a profile. IsReporterUtil looks it up as the reporterPermissions bean.
 */
package jetbrains.charisma.persistence.user;

import java.util.HashSet;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class ReporterPermissions {
  private Iterable<Entity> myPermissions;

  public ReporterPermissions() {
    // The set is filled once, here, from PermissionImpl constants. Because it is backed by a
    // HashSet, a constant listed twice would count once.
    setPermissions(SetSequence.<Entity>fromSetAndArray(new HashSet<Entity>(),
      PermissionImpl.READ_ISSUE.get(),
      PermissionImpl.CREATE_ISSUE.get(),
      PermissionImpl.LINK_ISSUE.get(),
      PermissionImpl.CREATE_ATTACHMENT_ISSUE.get(),
      PermissionImpl.CREATE_COMMENT.get(),
      PermissionImpl.READ_COMMENT.get(),
      PermissionImpl.UPDATE_COMMENT.get(),
      PermissionImpl.DELETE_COMMENT.get(),
      PermissionImpl.READ_PROFILE.get(),
      PermissionImpl.UPDATE_PROFILE.get()
      ));
  }

  public Iterable<Entity> getPermissions() {
    return myPermissions;
  }

  private void setPermissions(Iterable<Entity> value) {
    myPermissions = value;
  }

}
