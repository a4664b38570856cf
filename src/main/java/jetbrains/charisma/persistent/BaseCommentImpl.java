/*
 * Persistent-class logic for the BaseComment entity type. Creating a comment runs a disk-space
 * check and then sets its text blob and creation time. The class also decides which properties are
 * required, describes a blocked permittedGroup link, and copies fields between comments. The
 * static constructors fetch the instance registered for the type and call _constructor with the
 * entity type, so subtypes can reuse the same steps. getAuthor and getIssue throw here and need
 * overriding.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseCommentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseComment";

  /**
   * Registers this object as the handler for BaseComment, so the static constructors and other
   * lookups by type find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String text, String _entityType_) {
    // Without an explicit time, created is set to the current time in milliseconds.
    Entity result = this._constructor(text, Long.valueOf(System.currentTimeMillis()), _entityType_);
    return result;
  }

  protected Entity _constructor(String text, Long created, String _entityType_) {
    Entity result = super._constructor(_entityType_);
    // The disk-space check runs right after the entity is created, so a failing check throws
    // before any field is set.
    this.checkLicense(result);
    PrimitiveAssociationSemantics.set(result, "created", created);
    PrimitiveAssociationSemantics.setBlob(result, "text", text);
    return result;
  }

  /**
   * Only permittedGroup gets a custom description, which names the issues of the linked comments.
   * Any other link name gets the default violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("permittedGroup".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments("permitted group in", linkedEntities, hasMore);
            }
          });
        }
      };
    } else {
      return new IncomingLinkViolation(linkName);
    }
  }

  public boolean isPropertyRequired(String name, Entity entity) {
    // Only text can be required, and only as isCommentTextRequired decides, which in this class is
    // always true. Every other property is optional.
    if (name.equals("text")) {
      return this.isCommentTextRequired(entity);
    }
    return false;
  }

  public Entity getAuthor(Entity entity) {
    // A null entity gets a NullPointerException with a support hint. Any other entity reaches the
    // UnsupportedOperationException, so a subtype must override this method.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity getIssue(Entity entity) {
    // Same guard and failure as getAuthor.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isCommentTextRequired(Entity entity) {
    return true;
  }

  /**
   * Copies text, permittedGroup, created and updated from comment onto entity. created and updated
   * are copied even when they read as null.
   */
  public void copy(Entity comment, Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "text", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    DirectedAssociationSemantics.setToOne(entity, "permittedGroup", AssociationSemantics.getToOne(comment, "permittedGroup"));
    PrimitiveAssociationSemantics.set(entity, "created", (Long) PrimitiveAssociationSemantics.get(comment, "created", null));
    PrimitiveAssociationSemantics.set(entity, "updated", (Long) PrimitiveAssociationSemantics.get(comment, "updated", null));
  }

  public void checkLicense(Entity entity) {
    // Runs the disk-space check while holding the lock on the shared license checker bean, so
    // checks that lock the same bean run one at a time.
    synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }
  }

  public static Entity constructor(String text) {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Long created) {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, created, __ENTITY_TYPE__);
  }
}
