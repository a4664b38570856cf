/*
 * Implements a project custom field whose values are users taken from a users bundle linked as
 * "bundle". The before-flush trigger requires a bundle and rejects default users that the bundle
 * does not hold, then hands off to processDefaultValuesChange. Default users sit in the to-many
 * link "defaultUsers", ordered by a counter on the field that grows by 256 for each addition and
 * is stamped on the added user. moveToBundle and moveValue rewrite issue values so they stay
 * inside the target bundle, falling back to default users when the field may not be empty. All
 * state is read and written through the entity passed in, and the instance registered by run() is
 * found again by entity type name.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class UserProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Type name under which run() registers this instance and under which constructor() looks it up
   * again.
   */
  private static String __ENTITY_TYPE__ = "UserProjectCustomField";
  /**
   * Key in the parameter map that setAdditionalParameters reads and getAdditionalParameters
   * writes; its value is a bundle name.
   */
  private static final String BUNDLE_PARAM = "bundle";

  @Override
  public void run() {
    // After this call, DnqUtils.getPersistentClassInstance with this type name resolves to this
    // object, which constructor(), moveValue and the default-value fallback depend on.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    // Adds nothing to the parent constructor; the bundle is set later, for example by
    // setAdditionalParameters, and the flush trigger rejects the field if it is still unset.
    Entity entity = super._constructor(project, prototype, _entityType_);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    // The parent's checks run first, so its failures surface before the bundle checks here.
    super.executeBeforeFlushTrigger(entity);
    // A field without a bundle can never flush; the message names the field by its prototype's
    // name, and the entity is attached to the error only when it has not been removed.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      throw EntityOperations.isRemoved(entity)
        ? new ConstraintsValidationException(new UserConstraintValidationException("No bundle for project field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + " ]"))
        : new ConstraintsValidationException(new UserConstraintValidationException("No bundle for project field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + " ]", (TransientEntity) entity));
    }
    Iterable<Entity> wrongValues;
    // A bundle that is already persisted is asked for its users directly; a new one is expanded by
    // hand. In both cases wrongValues is the set of default users minus the allowed users, so
    // defaults {a, b} with bundle users {a} leave {b}.
    if (!(EntityOperations.isNew(AssociationSemantics.getToOne(entity, "bundle")))) {
      wrongValues = QueryOperations.exclude(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers")), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(entity, "bundle")));
    } else {
      // a new bundle has no persisted users yet, so collect its individuals and group members directly
      wrongValues = QueryOperations.exclude(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers")), QueryOperations.concat(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "individuals")), Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "groups"))).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(final Entity it) {
          return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it);
        }
      })));
    }
    // Any leftover default user aborts the flush; the message lists each offending login, joined
    // with ", ", and shows "<no user>" where a login is missing.
    if (!(QueryOperations.isEmpty(wrongValues))) {
      throw EntityOperations.isRemoved(entity)
        ? new ConstraintsValidationException(new UserConstraintValidationException("Wrong default values for field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + "]. Baundle [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ] doesn't contain users [ " + IterableUtils.join(Sequence.fromIterable(wrongValues).select(new ISelector<Entity, String>() {
        public String select(final Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }), ", ") + " ]"))
        : new ConstraintsValidationException(new UserConstraintValidationException("Wrong default values for field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + "]. Baundle [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ] doesn't contain users [ " + IterableUtils.join(Sequence.fromIterable(wrongValues).select(new ISelector<Entity, String>() {
        public String select(final Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }), ", ") + " ]", (TransientEntity) entity));
    }
    // Reached only after both checks pass, so default-value processing never sees a field with no
    // bundle or with stray defaults.
    processDefaultValuesChange(entity);
  }

  @Override
  protected void clearDefaults(final Entity entity) {
    // Besides emptying the link, the order counter is reset to 0, so the next user added through
    // setDefaultValues gets 256 again.
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultUsers");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
  }

  @Override
  public Object createValueFromString(final String value, final Entity entity) {
    // Looks the login up in this field's own bundle, so a user who exists but is not in the bundle
    // is treated as not found.
    Entity user = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).findUserByLogin(value, AssociationSemantics.getToOne(entity, "bundle"));
    // With no match, a string equal to the field's nullValueText, ignoring case, means an empty
    // value and returns null; any other string fails with a validation error naming the text and
    // the field.
    if (EntityOperations.equals(user, null)) {
      if (((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null)).equalsIgnoreCase(value)) {
        return null;
      }
      throw EntityOperations.isRemoved(entity)
        ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create value from string [ " + value + " ] for field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + " ]"))
        : new ConstraintsValidationException(new UserConstraintValidationException("Can't create value from string [ " + value + " ] for field [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null) + " ]", (TransientEntity) entity));
    }
    return user;
  }

  @Override
  public Iterable<Object> getDefaultValues(final Entity entity) {
    // Exposes the default users as plain Objects to fit the parent's signature; no sort is applied
    // here, unlike the ordered queries in canMoveToBundle and clone.
    return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers"))).select(new ISelector<Entity, Object>() {
      public Object select(final Entity it) {
        return it;
      }
    });
  }

  /**
   * Replaces all default users, keeping the order of the given sequence. The counter is first
   * reset to 0; each user then raises it by 256 and receives the new value as its element order,
   * so users A, B, C get 256, 512 and 768.
   */
  public void setDefaultValues(final Iterable<Entity> users, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultUsers");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(entity, "defaultUsers", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  @Override
  public String getFullValuePresentation(final Entity issue, final Entity entity) {
    // Issue values are read through the prototype and each value is cast to User before
    // formatting.
    Iterable<Object> values = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"));
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;
    for (Object element : Sequence.fromIterable(values)) {
      Entity u = DnqUtils.cast(element, "User");
      if (!(isFirst)) {
        builder.append(", ");
      }
      isFirst = false;
      // A user with an empty full name is shown by login alone; otherwise as "Full Name (login)".
      // Two users give, for example, "Ann Lee (ann), bob".
      if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null))) {
        builder.append(PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"));
      } else {
        builder.append(PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)).append(" (").append(PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")).append(")");
      }
    }
    // isFirst still true means the loop saw no value, so the field's nullValueText is shown in
    // place of an empty string.
    if (isFirst) {
      return (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null);
    } else {
      return builder.toString();
    }
  }

  @Override
  public Entity getBundle(final Entity entity) {
    // Returns the linked bundle unchanged; this may be null before a bundle is assigned.
    return AssociationSemantics.getToOne(entity, "bundle");
  }

  /**
   * A move to another bundle is allowed when the field may be empty, or when at least one current
   * default user is also a user of the new bundle, since moveToBundle keeps only those defaults as
   * the fallback for issues.
   */
  public boolean canMoveToBundle(final Entity newBundle, final Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle))));
  }

  @Override
  protected boolean canMoveValue(final Entity project, final Entity entity) {
    // The parent can veto first; only after that is the target project examined.
    if (!(super.canMoveValue(project, entity))) {
      return false;
    }
    // Looks in the target project for a field built on the same prototype. Values move as they are
    // only when that field exists and points at the very same bundle, so every current user stays
    // valid.
    Entity thatField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "UserProjectCustomField");
    return !(EntityOperations.equals(thatField, null)) && EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), AssociationSemantics.getToOne(thatField, "bundle"));
  }

  @Override
  public void moveValue(final Entity issue, final Entity project, final Entity entity) {
    // Values are rewritten only when canMoveValue says they cannot be carried over untouched; the
    // check is dispatched through the registered instance.
    if (!(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(entity, "UserProjectCustomField")).canMoveValue(project, entity))) {
      Entity newField = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "UserProjectCustomField");
      // When the target project has a matching field, the issue keeps only those of its users who
      // belong to that field's bundle; when it has none, the issue's values for this prototype are
      // set to an empty list.
      if (!(EntityOperations.equals(newField, null))) {
        // Issue values arrive as Objects and are cast to User so they can be intersected with the
        // bundle's users.
        Iterable<Entity> assignees = Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, Entity>() {
          public Entity select(final Object it) {
            return DnqUtils.cast(it, "User");
          }
        });
        Iterable<Object> commonAssignees = Sequence.fromIterable(QueryOperations.intersect(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(newField, "bundle")), assignees)).select(new ISelector<Entity, Object>() {
          public Object select(final Entity it) {
            return it;
          }
        });
        // If nothing survives and this field may not be empty, the target field's default values are
        // used instead.
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(commonAssignees).isNotEmpty()) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "prototype"), "CustomFieldPrototype")).setValues(issue, commonAssignees, AssociationSemantics.getToOne(newField, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(newField, "prototype"), "CustomFieldPrototype")).setValues(issue, ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newField, "UserProjectCustomField")).getDefaultValues(newField), AssociationSemantics.getToOne(newField, "prototype"));
        }
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.<Object>emptyList()), AssociationSemantics.getToOne(entity, "prototype"));
      }
    }
  }

  /**
   * Switches the bundle, prunes the default users to those in the new bundle, commits, and then
   * rewrites every issue of the field's project. Pruning must come before the issue loop, because
   * issues left with no valid user fall back to these defaults.
   */
  public void moveToBundle(final Entity newBundle, final Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "bundle", newBundle);
    // The current defaults are read in their element order, so the surviving users keep their
    // relative order when setDefaultValues renumbers them.
    setDefaultValues(Sequence.fromIterable(QueryOperations.intersect(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle))).toListSequence(), entity);
    // Commits the bundle and default changes before the issue batches start.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // goon turns true again only if the last batch held at least one issue; the first pass with no
    // issues ends the loop.
    boolean goon = true;
    int processed = 0;
    // update issues in batches of 100, committing after each batch
    while (goon) {
      goon = false;
      // Skips the issues already handled and takes the next batch; processed + 100 - processed is
      // always 100. With 250 issues the passes cover 0 to 99, 100 to 199, 200 to 249, and a fourth
      // empty pass stops.
      Iterable<Entity> unprocessed = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues")), processed), processed + 100 - processed)).toListSequence();
      for (Entity issue : Sequence.fromIterable(unprocessed)) {
        // The issue keeps the intersection of its current users with the new bundle's users.
        Iterable<Object> newValues = Sequence.fromIterable(QueryOperations.intersect(Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, Entity>() {
          public Entity select(final Object it) {
            return DnqUtils.cast(it, "User");
          }
        }), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle))).select(new ISelector<Entity, Object>() {
          public Object select(final Entity it) {
            return it;
          }
        });
        // If nothing survives and the field may not be empty, the pruned defaults from the start
        // of the method are used, and those are all inside the new bundle.
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null) || Sequence.fromIterable(newValues).isNotEmpty()) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(entity, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
        }
        goon = true;
        // Counts issues rather than passes, so the next skip starts exactly after the last issue
        // handled.
        processed++;
      }
      // Commits once per batch, which includes the final empty pass.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  @Override
  public void setAdditionalParameters(final Map<String, String> params, final Entity entity) {
    // The bundle parameter is optional only when the field already has a bundle.
    String bundleName = MapSequence.fromMap(params).get(BUNDLE_PARAM);
    if (bundleName != null) {
      // Bundles are looked up by name among all UsersBundle entities and the first match is used;
      // an unknown name fails with a validation error.
      Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", bundleName)));
      if (EntityOperations.equals(bundle, null)) {
        throw EntityOperations.isRemoved(entity)
          ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]"))
          : new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", (TransientEntity) entity));
      }
      DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    } else {
      // Without the parameter the current bundle is kept, but a field that still has none is
      // rejected as missing a required parameter.
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
        throw EntityOperations.isRemoved(entity)
          ? new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required"))
          : new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required", (TransientEntity) entity));
      }
    }
  }

  @Override
  public Map<String, String> getAdditionalParameters(final Entity entity) {
    // Builds a one-entry map from the bundle key to the current bundle's name, the same shape that
    // setAdditionalParameters accepts.
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{BUNDLE_PARAM}).withValues(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)});
  }

  @Override
  public Entity clone(final Entity prototype, final Entity entity) {
    // The parent clones the common state; this field then adds the shared bundle and the default
    // users.
    final Entity newField = DnqUtils.cast(super.clone(prototype, entity), "UserProjectCustomField");
    DirectedAssociationSemantics.setToOne(newField, "bundle", AssociationSemantics.getToOne(entity, "bundle"));
    // Default users are copied in their stored element order. Each one increments the new field's
    // counter by 256 and is stamped with it, so the copy keeps the original order.
    Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(newField, "defaultUsers", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(newField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(newField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    return newField;
  }

  @Override
  protected boolean shouldUpdateDefaultValues(final Entity entity) {
    // Default values need reprocessing for a field created in this transaction or when its
    // defaultUsers link has changed.
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultUsers");
  }

  public static Entity constructor(final Entity project, final Entity prototype) {
    // Static factory that goes through the instance registered in run() so the overridable
    // _constructor is used.
    return ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> selectAllUsers(final Iterable<Entity> source) {
    // When none of the given fields uses a bundle flagged containsAllUsersGroup, the result is the
    // distinct union of aggregatedUsers over their distinct bundles; otherwise every User entity
    // is returned.
    if (QueryOperations.isEmpty(QueryOperations.query(source, "UserProjectCustomField", new LinksEqualDecorator("bundle", new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), "UsersBundle")))) {
      return QueryOperations.selectManyDistinct(QueryOperations.selectDistinct(source, "bundle"), "aggregatedUsers");
    } else {
      return QueryOperations.queryGetAll("User");
    }
  }
}
