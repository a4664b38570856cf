/*
 * Gives Project entities their persistent behavior: creation with a license check and audit
 * logging, validation of the short name before flush, a per-project sequence that hands out issue
 * numbers, permission checks, lookups of custom fields and issues, and bulk deletion. The static
 * constructor methods fetch the instance that run registered and call _constructor, which creates
 * the entity and hands it to init. nextIssueNumber, setNextIssueNumber, getNextIssueNumber and
 * getIssuesByNumberPrefix all work on the same nextNumberGenerator sequence. deleteProject clears
 * issues and issue keys in separate short sessions before it removes the project in the caller's
 * session.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Collection;
import java.util.regex.Pattern;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectImpl extends BasePersistentClassImpl {
  /**
   * Key under which run registers this instance and under which the static constructors look it up
   * again.
   */
  private static String __ENTITY_TYPE__ = "Project";
  /**
   * Enforced with matches(), which must cover the whole short name, and the + needs at least one
   * character: "MY_PROJ1" passes, while "my-proj" and "" fail.
   */
  public static final String PROJECT_SHORT_NAME_REGEX = "[a-zA-Z0-9_]+";

  public ProjectImpl() {
  }

  @Override
  public void run() {
    // Must have run before the static constructors are used, since they find this instance only
    // through this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Uses the current resident as the creator, so the createdBy link is filled from whoever is
   * acting in this thread.
   */
  protected Entity _constructor(final String name, final String shortName, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      init(name, shortName, CurrentUserResidence.getResident(), entity);
    }
    return entity;
  }

  protected Entity _constructor(final String name, final String shortName, final Entity createdBy, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      init(name, shortName, createdBy, entity);
    }
    return entity;
  }

  /**
   * For an incoming link named createdBy or leader, the violation text is built per linked
   * instance by ConstraintsErrorMessageUtil. Any other link name gets a plain
   * IncomingLinkViolation.
   */
  @Override
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("createdBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutCreatorOf(entity);
            }
          });
        }
      };
    }
    if ("leader".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutLeaderOf(entity);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void destructor(final Entity entity) {
    // Detaches this project from every UserRole that lists it before the base destructor runs. A
    // role whose project list becomes empty loses its role link and is removed as well.
    Sequence.fromIterable(((Iterable<Entity>)QueryOperations.query(null, "UserRole", new LinkEqual("projects", entity)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "projects", entity);
        // Checked after the removal, so a role with projects {A} is deleted when A goes, while one
        // with {A, B} stays with {B}.
        if (Sequence.fromIterable(((Iterable<Entity>)new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(it, "projects")))).isEmpty()) {
          DirectedAssociationSemantics.setToOne(it, "role", null);
          EntityOperations.remove(it);
        }
      }
    });
    SecurityLog.info("project " + PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, "<undefined>") + " deleted");
    super.destructor(entity);
  }

  @Override
  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    // Produces "name (shortName)", for example "Support (SUP)". A missing name shows as
    // "<undefined>", and a null short name is concatenated as "null".
    return PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, "<undefined>") + " (" + PrimitiveAssociationSemantics.<String>get(entity, "shortName", String.class, null) + ")";
  }

  public String getName(Entity entity) {
    return "Project";
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.isNew(entity)) {
      // Runs only for a new project: takes every prototype marked autoAttached, minus the
      // prototypes already referenced by the project's fields, so each one is handled once. Each
      // remaining prototype's type is then asked for this project's field via
      // getProjectCustomField, and the returned entity is not kept.
      for (Entity customFieldPrototype : Sequence.fromIterable(((Iterable<Entity>)QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("autoAttached", true)), QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(entity, "fields")), "prototype"))))) {
        ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getType(customFieldPrototype).getProjectCustomField(entity, customFieldPrototype);
      }
    }
    // The short name is checked only when the project is new or its shortName changed. Edits to
    // other properties never re-validate an existing name.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity)(entity), "shortName")) {
      boolean matches = Pattern.compile(PROJECT_SHORT_NAME_REGEX).matcher(PrimitiveAssociationSemantics.<String>get(entity, "shortName", String.class, null)).matches();
      if (!(matches)) {
        // The same message is thrown either way; the entity is attached to the error only when it
        // has not been removed.
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Forbidden characters in project ID. Only letters, digits and underscore are allowed")) : new ConstraintsValidationException(new UserConstraintValidationException("Forbidden characters in project ID. Only letters, digits and underscore are allowed", (TransientEntity)(entity)));
      }
    }
  }

  public long nextIssueNumber(Entity entity) {
    // A result of 0 triggers one more increment, so 0 is not handed out as an issue number and the
    // first number is 1.
    long result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    if (result == 0) {
      result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    }
    return result;
  }

  public void setNextIssueNumber(long next, Entity entity) {
    // Overwrites the shared sequence, which then bounds getIssuesByNumberPrefix and is what
    // getNextIssueNumber reads.
    PrimitiveAssociationSemantics.setSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator", next);
  }

  public Iterable<Entity> getSortedFields(final Entity entity) {
    // When fieldsSorted is set, fields are ordered by their own ordinal. Otherwise they are
    // ordered by the ordinal of their linked CustomFieldPrototype. Both orders are ascending.
    if (PrimitiveAssociationSemantics.<Boolean>get(entity, "fieldsSorted", Boolean.class, null)) {
      return QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(entity, "fields")), "ProjectCustomField", new SortByProperty(null, "ordinal", true));
    }
    return QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(entity, "fields")), "ProjectCustomField", new SortByLinkProperty(null, "CustomFieldPrototype", "ordinal", "prototype", true));
  }

  public Entity getProjectCustomField(final String name, final Entity entity) {
    // Matches on the prototype's name, not on the field itself, and returns the first such field
    // in this project.
    return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(entity, "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype")));
  }

  public long getNextIssueNumber(Entity entity) {
    // Reads the sequence without incrementing it, unlike nextIssueNumber.
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  public Entity getUser(final String login, final Entity entity) {
    // The query covers all User entities by login, not only users related to this project.
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), operation, entity);
  }

  public boolean isAccessible(Entity user, Entity operation, Entity entity) {
    // A project that is still new is reported accessible for any operation; stored projects go
    // through the user's hasPermission check.
    if (EntityOperations.isNew(entity)) {
      return true;
    }
    return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", operation, entity, user);
  }

  public boolean isEditAccessible(Entity entity) {
    boolean result;
    // Creating a project needs the CREATE_PROJECT permission of the current resident. Editing a
    // stored one needs the UPDATE operation on that project.
    if (EntityOperations.isNew(entity)) {
      result = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
    } else {
      result = isAccessible(OperationImpl.UPDATE.get(), entity);
    }

    return result;
  }

  public Iterable<Entity> getAccessibleCustomFields(Entity u, Entity entity) {
    // Applies the permission filter for user u to the project's fields in the same order
    // getSortedFields returns them.
    return ProjectCustomFieldImpl.applyPermissions(getSortedFields(entity), u);
  }

  /**
   * Finds issues whose number starts with the decimal digits of n. It takes the exact match, then
   * for each extra digit the range n*10^k through n*10^k + 10^k - 1, and stops once the range
   * start reaches the sequence value. Example with n = 12 and a sequence value of 500: 12 matches
   * exactly, then 120..129 is added, then 1200 is not below 500, so the loop ends.
   */
  public Iterable<Entity> getIssuesByNumberPrefix(long n, Entity entity) {
    Iterable<Entity> result = QueryOperations.query(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(entity, "issues")), "Issue", new PropertyEqual("numberInProject", n));
    long issueCount = PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    long addend = 1;
    while (true) {
      n *= 10;
      addend *= 10;
      if (n < issueCount) {
        // The two ranges combined by And give n through the largest long below n + addend. For n =
        // 120 and addend = 10 that is 120..129.
        result = QueryOperations.concat(result, QueryOperations.query(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(entity, "issues")), "Issue", new And(new PropertyRange("numberInProject", n, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(n + addend, Long.class)))));
      } else {
        break;
      }
    }
    return result;
  }

  private void init(final String name, final String shortName, final Entity createdBy, Entity entity) {
    // The license check comes first, so if it throws, none of the properties below are set and
    // nothing is logged.
    checkLicense(entity);
    PrimitiveAssociationSemantics.<String>set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.<String>set(entity, "shortName", shortName, String.class);
    DirectedAssociationSemantics.setToOne(entity, "createdBy", createdBy);
    SecurityLog.info("project " + name + " created");
  }

  public static Entity constructor(String name, String shortName) {
    return ((ProjectImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, __ENTITY_TYPE__);
  }

  public static Entity constructor(String name, String shortName, Entity createdBy) {
    return ((ProjectImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, createdBy, __ENTITY_TYPE__);
  }

  public static Entity findProject(final String shortName) {
    // A null key returns null without querying; otherwise the first project whose shortName equals
    // the key exactly is returned.
    if (shortName == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
  }

  public static Entity findProjectSecured(final String shortName, final Entity toCheck) {
    if (shortName == null) {
      return null;
    }
    final Entity project = findProject(shortName);
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    // UserImpl.checkAccess gets a closure that asks whether the current resident has permission
    // toCheck on this project, together with the "not found" message text.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(toCheck, project, CurrentUserResidence.getResident());
      }
    }, "Project with key [" + shortName + "] is not found.");
    return project;
  }

  public static void checkLicense(final Entity p) {
    // Holding the license checker bean's monitor means the disk-space check and the project count
    // are done by one thread at a time.
    synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
      int allowedProjects = CharismaLicenseChecker.getProjectCount();
      // Integer.MAX_VALUE means no limit, and the count is skipped. With a limit of 10 and 10
      // existing projects the call throws.
      if (allowedProjects != Integer.MAX_VALUE) {
        if (QueryOperations.getSize(QueryOperations.queryGetAll("Project")) >= allowedProjects) {
          throw EntityOperations.isRemoved(p) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create project due to license restrictions: projects limit exceeded.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't create project due to license restrictions: projects limit exceeded.", (TransientEntity)(p)));
        }
      }
    }
  }

  public static boolean licenseAllowToCreateProject() {
    try {
      // Returns false if checkLicense throws any Exception, including the disk-space check.
      checkLicense(null);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void deleteProject(final Entity p) {
    String name = PrimitiveAssociationSemantics.<String>get(p, "name", String.class, "<undefined>");
    SecurityLog.info("project " + name + " scheduled for deletion");
    boolean goon = true;
    try {
      // Text indexing is suspended and this thread is registered with the rule engine for the
      // whole deletion. Both are undone in the finally blocks.
      TextIndexOperations.getTextIndexManager().suspendIndexing();
      try {
        ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        int bunches = 0;
        // delete issues in bunches of 20, each bunch in its own session
        while (goon) {
          // goon becomes true again only if this batch found at least one issue, so the loop ends
          // after the first batch that finds none.
          goon = false;
          // The caller's session is suspended so each batch is committed in its own session, and
          // it is resumed afterwards even if the batch fails.
          TransientStoreSession outerSession_0 = (DnqUtils.getCurrentTransientSession());
          if (outerSession_0 != null) {
            TransientStoreUtil.suspend(outerSession_0);
          }
          try {
            TransientStoreSession issueSession_1 = DnqUtils.beginTransientSession("deleteProject_0", false);
            try {
              for (Entity issue : Sequence.fromIterable(((Iterable<Entity>)QueryOperations.take(QueryOperations.query(null, "Issue", new LinkEqual("project", p)), 20)))) {
                goon = true;
                EntityOperations.remove(issue);
              }
            } catch (Throwable e) {
              TransientStoreUtil.abort(e, issueSession_1);
              throw new RuntimeException("Actual throws is inside about.");
            } finally {
              TransientStoreUtil.commit(issueSession_1);
            }
          } finally {
            if (outerSession_0 != null) {
              DnqUtils.resumeTransientSession(outerSession_0);
            }
          }
          bunches++;
          // Logs every 50 batches, that is roughly every 1000 issues at 20 per batch.
          if (bunches % 50 == 0) {
            SecurityLog.info(bunches * 20 + " issues deleted in project " + name);
          }
        }
        bunches = 0;
        goon = true;
        // delete issue keys in bunches of 100
        while (goon) {
          goon = false;
          TransientStoreSession outerKeySession_0 = (DnqUtils.getCurrentTransientSession());
          if (outerKeySession_0 != null) {
            TransientStoreUtil.suspend(outerKeySession_0);
          }
          try {
            TransientStoreSession issueKeySession_1 = DnqUtils.beginTransientSession("deleteProject_1", false);
            try {
              // Same batching as for issues, with 100 issue keys per session.
              for (Entity issueKey : Sequence.fromIterable(((Iterable<Entity>)QueryOperations.take(QueryOperations.query(null, "IssueKey", new LinkEqual("project", p)), 100)))) {
                goon = true;
                EntityOperations.remove(issueKey);
              }
            } catch (Throwable e) {
              TransientStoreUtil.abort(e, issueKeySession_1);
              throw new RuntimeException("Actual throws is inside about.");
            } finally {
              TransientStoreUtil.commit(issueKeySession_1);
            }
          } finally {
            if (outerKeySession_0 != null) {
              DnqUtils.resumeTransientSession(outerKeySession_0);
            }
          }
          bunches++;
          // Logs every 10 batches, about every 1000 keys at 100 per batch.
          if (bunches % 10 == 0) {
            SecurityLog.info(bunches * 100 + " issue keys deleted in project " + name);
          }
        }
        // The project is removed in the resumed caller session only after its issues and keys are
        // gone. intermediateCommit then flushes that session without ending it.
        EntityOperations.remove(p);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } finally {
        ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }
}
