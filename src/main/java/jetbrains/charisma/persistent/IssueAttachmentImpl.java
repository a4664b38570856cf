/*
 * Holds the behaviour of issue attachments, which are file entities given an author, a creation
 * time, an optional issue and a permitted group. Each constructor path builds the file through the
 * base class and then runs init, which checks disk space while locked on the license checker bean
 * and stamps the current user and the current time. Access checks come in layers: the static
 * checkAccess and applyPermissions overloads fill in the current user and the READ operation by
 * default and end in isAccessible. canCreateAttachment checks READ access to the issue and CREATE
 * permission in the issue's project. A before-flush trigger rejects permitted groups that
 * PermittedGroupUtil disallows.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class IssueAttachmentImpl extends PersistentFileImpl {



  private static String __ENTITY_TYPE__ = "IssueAttachment";
  /**
   * Registers this object under "IssueAttachment" so that the static constructor methods and
   * DnqUtils lookups can find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(InputStream content, String name, String charset, String mimeType, String _entityType_) {
    Entity entity = super._constructor(content, name, charset, mimeType, _entityType_);
    // Every constructor path ends in init, so each attachment gets an author and a "created" time
    // whatever its content source.
    this.init(entity);
    return entity;
  }

  protected Entity _constructor(DiskFileItem content, String _entityType_) {
    Entity entity = super._constructor(content, _entityType_);
    this.init(entity);
    return entity;
  }

  protected Entity _constructor(File content, String name, String _entityType_) {
    Entity entity = super._constructor(content, name, _entityType_);
    this.init(entity);
    return entity;
  }

  /**
   * Only violations on the "author" link get a custom description, built by
   * ConstraintsErrorMessageUtil from the linked entities. Every other link gets a plain
   * IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
        if ("author".equals(linkName)) {
          return new IncomingLinkViolation(linkName) {
            public Collection<String> getDescription() {
                return this.createPerTypeErrorMessage(new MessageBuilder() {
                  @Override
                  public String build(Iterable<Entity> linkedEntities, Entity entity, boolean moreNotShown) {
                    return ConstraintsErrorMessageUtil.createReportAboutAttachments(linkedEntities, moreNotShown);
                  }
                });
            }
          };
        }

    return new IncomingLinkViolation(linkName);
  }

  public void executeBeforeFlushTrigger(final Entity instance) {
    super.executeBeforeFlushTrigger(instance);
    // A removed instance gets an exception without an entity reference. Otherwise the exception
    // carries the instance cast to TransientEntity.
    if (!(PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.getToOne(instance, "permittedGroup")))) {
      throw (com.jetbrains.teamsys.dnq.database.EntityOperations.isRemoved(instance) ?
        new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to attachment due to license restrictions")) :
        new ConstraintsValidationException(new UserConstraintValidationException("You can't set permitted group to attachment due to license restrictions", (TransientEntity) instance)));
    }
  }

  private void init(Entity entity) {
    // Locking on the shared bean makes concurrent attachment creations run their disk space checks
    // one at a time.
    synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }

    // The author is whoever is the current resident at creation time. isAccessible later lets that
    // user perform any operation.
    DirectedAssociationSemantics.setToOne(entity, "author", CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(entity, "created", (Long) System.currentTimeMillis());
  }

  public boolean isAccessible(final Entity currentUser, final Entity operation, final Entity instance) {
    // Checks run in this order: a null user is replaced by the guest, and if there is no guest the
    // result is false. The author is allowed at once. Otherwise the user needs READ access to the
    // issue, when there is one, and membership of the permitted group. READ then passes, while
    // other operations need the user's project permission on "IssueAttachment". Example: a
    // non-author in the group asking for READ on a readable issue gets true.
    final Entity issue = AssociationSemantics.getToOne(instance, "issue");
    Entity user = currentUser;
    if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(user, null)) {
      user = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(user, null)) {
        return false;
      }
    }

    // The author check comes before the issue and group checks, so the author passes for any
    // operation.
    if (!(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(user, null)) && com.jetbrains.teamsys.dnq.database.EntityOperations.equals(user, AssociationSemantics.getToOne(instance, "author"))) {
      return true;
    }

    if (!(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), user, issue))) {
      return false;
    }

    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(instance, "permittedGroup"), user))) {
      return false;
    }

    // Once the earlier checks pass, READ needs no further permission. Any other operation is
    // checked against the project of the attachment's issue.
    return com.jetbrains.teamsys.dnq.database.EntityOperations.equals(operation, OperationImpl.READ.get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueAttachment", operation, AssociationSemantics.getToOne(issue, "project"), user);
  }

  public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
    return ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
  }

  public static Entity constructor(DiskFileItem diskFileItem) {
    return ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(diskFileItem, __ENTITY_TYPE__);
  }

  public static Entity constructor(File file, String name) {
    return ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, name, __ENTITY_TYPE__);
  }

  /**
   * The overloads fill in defaults step by step: first the READ operation, then the current
   * resident as the user.
   */
  public static boolean checkAccess(final Entity attachment) {
    return checkAccess(attachment, ((Entity) OperationImpl.READ.get()));
  }

  public static boolean checkAccess(final Entity attachment, final Entity operation) {
    return checkAccess(attachment, CurrentUserResidence.getResident(), operation);
  }

  public static boolean checkAccess(final Entity attachment, final Entity user, final Entity operation) {
    // An entity that is not an IssueAttachment passes with true, so applyPermissions keeps it.
    return (DnqUtils._instanceOf(attachment, "IssueAttachment") ? ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(user, operation, attachment) : true);
  }

  public static boolean canCreateAttachment(final Entity issue) {
    return canCreateAttachment(issue, CurrentUserResidence.getResident());
  }

  public static boolean canCreateAttachment(final Entity issue, final Entity user) {
    // With a null issue the READ check is skipped and only the CREATE permission decides.
    if (!(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), user, issue))) {
      return false;
    }

    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueAttachment", OperationImpl.CREATE.get(), AssociationSemantics.getToOne(issue, "project"), user);
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> attachments) {
    return applyPermissions(attachments, ((Entity) OperationImpl.READ.get()));
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> attachments, final Entity operation) {
    return applyPermissions(attachments, CurrentUserResidence.getResident(), operation);
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> attachments, final Entity user, final Entity operation) {
    // Keeps each attachment for which checkAccess passes, using the same user and operation for
    // all of them.
    return Sequence.fromIterable(attachments).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return checkAccess(it, user, operation);
      }
    });
  }
}
