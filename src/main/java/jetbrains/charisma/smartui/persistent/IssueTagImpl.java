/*
 * Implements the IssueTag persistent class: per-user named tags that hold a many-to-many "issues"
 * link, plus one implicit tag whose name is STAR. getTag(owner, name, create) finds a tag among
 * the owner's "tags" or creates it in a separate transient session, and for the star tag it also
 * sets up a watch rule. addTag and removeTag link or unlink an issue only after canTagUntagIssue
 * approves. Access combines ownership with the inherited WatchFolderImpl checks. run() must
 * register the instance before the static constructor and the getPersistentClassInstance lookups
 * can find it.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
public class IssueTagImpl extends jetbrains.charisma.smartui.watchFolder.WatchFolderImpl {

  public IssueTagImpl() {
    super();

  }

  @Override
  public void run() {
    // Registers this object under "IssueTag"; the static constructor and every cast lookup in this
    // class depend on this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__,this);

  }

  // The parent builds the entity, then the tag is attached to the owner's "tags" with its "owner"
  // back link, and finally it is pinned for that owner.
  protected Entity _constructor(Entity _owner, String name, String entityType) {
    final Entity entity = super._constructor(name, entityType);
    UndirectedAssociationSemantics.setManyToOne(_owner, "tags", "owner", entity);
    setPinned(_owner, true, entity);
    return entity;
  }

  @Override
  public String getQuery(final Entity entity) {
    return new QueryBuilder().appendTag(entity).toQuery();
  }

  public Entity getOwner(final Entity entity) {
    return AssociationSemantics.<Entity>getToOne(entity, "owner");
  }

  public String getTitle(final Entity entity) {
    // A tag is explicit when its name differs from STAR; the implicit star tag gets a fixed title
    // instead of an owner line.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag")).isExplicit(entity)) {
      // Shows "you" when the current resident owns the tag; otherwise it shows the owner's
      // fullName.
      return "Tag created by " + ((EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.<Entity>getToOne(entity, "owner")) ? "you" : PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(entity, "owner"), "fullName", String.class, null)));
    } else
    {
      return "Starred by me";
    }
  }

  public String getNotificationTitle(final Entity user, final Entity entity) {
    return "\"" + PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null) + "\" tag";
  }

  public String getCssClass(final Entity entity) {
    return getCssClass(PrimitiveAssociationSemantics.<Integer>get(entity, "cssClass", Integer.class, null));
  }

  // Filters the tag's issues through the user's permissions; when a context project is given, it
  // is passed as a one-element list to the project-aware applyPermissions overload.
  public Iterable<Entity> getIssues(final Entity user, final Entity contextProject, final Entity entity) {
    Iterable<Entity> issues;
    if (!EntityOperations.equals(contextProject, null)) {
      issues = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(new StaticTypedIterableDecorator("Issue", AssociationSemantics.<Entity>getToMany(entity, "issues")), ListSequence.<Entity>fromListAndArray(new ArrayList<Entity>(), contextProject), user);
    } else {
      issues = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(new StaticTypedIterableDecorator("Issue", AssociationSemantics.<Entity>getToMany(entity, "issues")), user);
    }
    return issues;
  }

  @Override
  public boolean isAccessible(final Entity operation, final Entity user, final Entity entity) {
    // SHARE is refused for the star tag, even for its owner.
    if (EntityOperations.equals(operation, OperationImpl.SHARE.get()) && !(isExplicit(entity))) {
      return false;
    } else {
      final boolean isOwner = EntityOperations.equals(user, getOwner(entity));
      // && binds tighter than ||, so the owner gets READ and UPDATE directly, and every other case
      // falls back to the WatchFolderImpl rule.
      return isOwner && (EntityOperations.equals(operation, OperationImpl.READ.get()) || EntityOperations.equals(operation, OperationImpl.UPDATE.get())) || super.isAccessible(operation, user, entity);
    }
  }

  public boolean isExplicit(final Entity entity) {
    // notEquals is null-safe: a null name gives notEquals(STAR, null) = true, so a nameless tag
    // counts as explicit.
    return notEquals(STAR, PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null));
  }

  private static Entity constructor(final Entity _owner, final String name) {
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(_owner, name, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> applyPermissions(final Entity user, final Iterable<Entity> issueTags) {
    // Empty input short-circuits to an empty typed iterable.
    if (QueryOperations.isEmpty(issueTags)) {
      return new StaticTypedIterableDecorator("IssueTag", EntityIterableBase.EMPTY);
    }
    final Iterable<Entity> ownTags = QueryOperations.<Entity>query(issueTags, "IssueTag", new LinkEqual("owner", user));
    // Result: the user's own tags united with the shared tags that WatchFolderImpl reports as
    // visible to the user.
    return QueryOperations.union(ownTags, WatchFolderImpl.whereSharedIsVisible(user, issueTags));
  }

  public static Iterable<Entity> whereExplicit(final Iterable<Entity> issueTags) {
    // Query-level counterpart of isExplicit: it keeps tags whose name is not STAR.
    return QueryOperations.query(issueTags, "IssueTag", new UnaryNot(new PropertyEqual("name", STAR)));
  }

  // A tag is created only when no tag with that exact name exists, create is true, and either the
  // owner holds CREATE_WATCH_FOLDER or the name is STAR and the owner is not a guest. Example: a
  // non-guest without the permission gets a new "Star" tag, but null for "Work"; a caller that
  // fails every test gets null.
  public static Entity getTag(final Entity _owner, final String name, boolean create) {
    Entity tag = QueryOperations.getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.<Entity>getToMany(_owner, "tags")), "IssueTag", new PropertyEqual("name", name)));
    if (EntityOperations.equals(tag, null) && create && (((UserImpl) DnqUtils.getPersistentClassInstance(_owner, "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), _owner) || STAR.equals(name) && !(((UserImpl) DnqUtils.getPersistentClassInstance(_owner, "User")).isGuest(_owner)))) {
      // the new tag is created and committed in its own transient session
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      // The caller's session is suspended so that the new tag's session runs on its own; the outer
      // finally resumes it even if creation throws.
      if (superSession != null) {
        TransientStoreUtil.suspend(superSession);
      }
      try {
        {
          TransientStoreSession ts = DnqUtils.beginTransientSession("getTag_0", false);
          try {
            tag = constructor(_owner, name);
          } catch (Throwable __temp_throwable) {
            TransientStoreUtil.abort(__temp_throwable, ts);
            throw new RuntimeException("Actual throws is inside about.");
          } finally {
            TransientStoreUtil.commit(ts);
          }
        }
      } finally {
        if (superSession != null) {
          DnqUtils.resumeTransientSession(superSession);
        }
      }
      // Runs only when a tag was just created, after the caller's session is back, so the star
      // tag's watch rule is made or fetched in the caller's session, and its mask is set to the
      // tags rule mask.
      if (STAR.equals(name)) {
        final Entity rule = WatchRuleImpl.getOrCreate(_owner, tag);
        PrimitiveAssociationSemantics.set(rule, "mask", RuleType.getTagsRuleMask(), Integer.class);
      }
    }
    return tag;
  }

  // Scans every IssueTag, keeps the explicit ones, splits them into tags owned by the user and all
  // others, lets the inherited getOrdered arrange the two groups, then puts the star tag first.
  public static Iterable<Entity> getTags(final Entity user) {
    Iterable<Entity> explicit = whereExplicit(QueryOperations.queryGetAll("IssueTag"));
    Iterable<Entity> own = QueryOperations.<Entity>query(explicit, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwn = QueryOperations.<Entity>query(explicit, "IssueTag", new UnaryNot(new LinkEqual("owner", user)));
    Iterable<Entity> result = getOrdered(user, own, notOwn);
    return prependImplicit(user, result);
  }

  private static Iterable<Entity> prependImplicit(final Entity user, Iterable<Entity> result) {
    // create is false here, so listing tags never creates a star tag; it is prepended only if one
    // already exists.
    Entity star = getTag(user, STAR, false);
    if (!EntityOperations.equals(star, null)) {
      result = QueryOperations.concat(QueryOperations.singleton(star), result);
    };
    return result;
  }

  // Unlike getTag(owner, name, create), this overload searches the issue's tags and matches only
  // tags owned by the current resident with that name.
  public static Entity getTag(final Entity issue, final String name) {
    return QueryOperations.getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.<Entity>getToMany(issue, "tags")), "IssueTag", new And(new LinkEqual("owner", CurrentUserResidence.getResident()), new PropertyEqual("name", name))));
  }

  public static Entity addTag(final Entity issue, final Entity user, final String name) {
    // issueTag is null when creation is not allowed; canTagUntagIssue then returns false, so no
    // link is made and null is returned.
    Entity issueTag = getTag(user, name, true);
    if (canTagUntagIssue(issue, issueTag, user)) {
      UndirectedAssociationSemantics.createManyToMany(issueTag, "issues", "tags", issue);
    };
    return issueTag;
  }

  public static Entity addTag(final Entity issue, final Entity issueTag) {
    if (canTagUntagIssue(issue, issueTag, CurrentUserResidence.getResident())) {
      UndirectedAssociationSemantics.createManyToMany(issueTag, "issues", "tags", issue);
    };
    return issueTag;
  }

  public static Entity addTag(final Entity issue, final String issueTagName) {
    return addTag(issue, CurrentUserResidence.getResident(), issueTagName);
  }

  public static Entity removeTag(final Entity issue, final Entity issueTag) {
    if (canTagUntagIssue(issue, issueTag, CurrentUserResidence.getResident())) {
      UndirectedAssociationSemantics.removeManyToMany(issueTag, "issues", "tags", issue);
    }
    return issueTag;
  }

  // Any one of three grants allows the change: UPDATE on the tag; a tag named STAR
  // (case-insensitive) plus UPDATE_WATCHES on the issue; or READ on the tag plus PRIVATE_UPDATE on
  // the issue.
  public static boolean canTagUntagIssue(final Entity issue, final Entity issueTag, final Entity user) {
    if (EntityOperations.equals(issueTag, null)) {
      return false;
    } else {
      return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(issueTag, "IssueTag")).isAccessible(OperationImpl.UPDATE.get(), user, issueTag) || STAR.equalsIgnoreCase(PrimitiveAssociationSemantics.<String>get(issueTag, "name", String.class, null)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), user, issue) || ((IssueTagImpl) DnqUtils.getPersistentClassInstance(issueTag, "IssueTag")).isAccessible(OperationImpl.READ.get(), user, issueTag) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), user, issue);
    }
  }

  public static Entity removeTag(final Entity issue, final String issueTagName) {
    // The tag is found among the current resident's tags on the issue; when none matches, the null
    // tag makes removeTag do nothing.
    return removeTag(issue, getTag(issue, issueTagName));
  }

  public static String getCssClass(int num) {
    // Example: num 3 gives "tag3"; getCssClass(Entity) feeds the stored cssClass number into this
    // method.
    return CSS_CLASS_PREFIX + num;
  }

  public static Iterable<String> getImplicitNames() {
    return Sequence.<String>singleton(STAR);
  }

  @SuppressWarnings({"UnnecessaryBoxing"})
  private static boolean notEquals(Object value, Object other) {
    // Null-safe inequality: two nulls are equal, and a single null differs from any non-null
    // value.
    return (value != null ? !(value.equals(other)) : value != other);
  }

  public static final String CSS_CLASS_PREFIX = "tag";
  public static final String STAR = "Star";
  public static final int MAX_LENGHT = 50;


  private static String __ENTITY_TYPE__ = "IssueTag";
}
