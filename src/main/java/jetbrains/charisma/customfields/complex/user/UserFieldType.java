/*
 * Base for custom field types whose values are users. It supplies the query-parser hooks, creates
 * the project-level field entity, filters issues by a user, orders users by login, and applies and
 * checks a prototype's default-bundle settings. Subclasses provide selectValues. String conversion
 * is not done here: both directions return null. setDefaults reads a property map and creates,
 * relinks or removes the prototype's defaults entity, then may set the attach policy.
 * checkAutoAttachedConstraints rejects defaults that have no live bundle, unless their policy is
 * 2.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public abstract class UserFieldType<V> extends CustomFieldType<Entity, V> {

  protected CustomFieldKeyWordInstaller createInstaller(final boolean isMultivalue) {
    // The anonymous installer captures isMultivalue and passes it to every ParserUserField it
    // builds. Each field also receives this type through UserFieldType.this, not the installer
    // itself.
    return new CustomFieldKeyWordInstaller<ParserUserField>(this) {
      @Override
      protected ParserUserField toField(Entity entity) {
        return new ParserUserField(entity, isMultivalue, UserFieldType.this);
      }
    };
  }

  @Override
  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneUserField(this);
  }

  @Override
  protected Entity createProjectCustomField(Entity project, Entity field) {
    return UserProjectCustomFieldImpl.constructor(project, field);
  }

  public abstract Iterable<Entity> selectValues(Iterable<Entity> entities, Entity field);

  public Iterable<Entity> filter(Iterable<Entity> selectedIssues, Entity field, Entity value) {
    // The prototype's id is used as the link name on Issue, so the query keeps the issues whose
    // link with that name equals value.
    String entityId = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field);
    return QueryOperations.query(selectedIssues, "Issue", new LinkEqual (entityId, value));
  }

  @Override
  public V createValueFromString(String value) {
    return null;
  }

  @Override
  public int compare(Object val1, Object val2) {
    // A user without a login compares as the literal "<no user>". The comparison ignores case, so
    // "Alice" and "alice" give 0.
    String login1 = (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(val1, "User"), "login", String.class, "<no user>");
    String login2 = (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(val2, "User"), "login", String.class, "<no user>");
    return login1.compareToIgnoreCase(login2);
  }

  public String createStringFromValue(V value) {
    return null;
  }

  @Override
  public String getEditorTabName() {
    return "Users";
  }

  @Override
  public void setDefaults(Entity prototype, Map<String, String> properties) {
    // When the "defaultBundle" key is absent, the defaults entity is left untouched.
    if (MapSequence.fromMap(properties).containsKey("defaultBundle")) {
      String bundleName = MapSequence.fromMap(properties).get("defaultBundle");
      if (StringUtils.isNotEmpty(bundleName)) {
        // Queries all UsersBundle entities, because the source is null, for one whose name equals
        // the given value, and takes the first match.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query((Iterable<Entity>)null, "UsersBundle", new PropertyEqual("name", (Comparable) MapSequence.fromMap(properties).get("defaultBundle"))));
        if (EntityOperations.equals(bundle, null)) {
          // If the prototype is already removed, the exception is built without an entity
          // reference.
          throw (EntityOperations.isRemoved(prototype)) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]", (TransientEntity) prototype));
        }

        Entity defaults = DnqUtils.<Entity>cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults");
        if (EntityOperations.equals(defaults, null)) {
          // With no defaults yet, a new defaults entity is created for the bundle and aggregated
          // under the prototype. Otherwise the existing defaults are only relinked to the bundle.
          AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", UserCustomFieldDefaultsImpl.constructor(bundle));
        } else {
          DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
        }
      } else {
        // An empty bundle name removes any existing defaults and returns early, which skips
        // "attachBundlePolicy" even when that key is present. Without existing defaults, the
        // method falls through.
        Entity defaults = AssociationSemantics.getToOne(prototype, "defaults");
        if (!EntityOperations.equals(defaults, null)) {
          EntityOperations.remove(defaults);
          return;
        }
      }
    }
    if (MapSequence.fromMap(properties).containsKey("attachBundlePolicy")) {
      // The policy is only applied when a defaults entity exists. Otherwise the key is ignored.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null))) {
        // Only the string "1" turns cloning on. Any other value, such as "0" or null, gives false.
        boolean clone = equalsValue(MapSequence.fromMap(properties).get("attachBundlePolicy"), "1");
        ((UserCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults"), "UserCustomFieldDefaults")).setClone(clone, DnqUtils.<Entity>cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults"));
      }
    }
  }

  @Override
  public void checkAutoAttachedConstraints(Entity defaults) {
    super.checkAutoAttachedConstraints(defaults);
    Entity bundle = null;
    // Defaults of any other type leave bundle null and therefore always fail the check below.
    if (DnqUtils._instanceOf(defaults, "UserCustomFieldDefaults")) {
      Entity userDefaults = DnqUtils.<Entity>cast(defaults, "UserCustomFieldDefaults");

      // The policy is stored as a Byte and counts as 0 when unset. The value 2 skips the bundle
      // requirement entirely.
      if (equalsByteValue((Byte) PrimitiveAssociationSemantics.get(userDefaults,"attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)), ((byte) 2))) {
        return;
      }
      // A bundle counts only if it is linked and not removed, so a link to a deleted bundle still
      // fails.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(userDefaults, "bundle"), null)) && !(EntityOperations.isRemoved(AssociationSemantics.getToOne(userDefaults, "bundle")))) {
        bundle = AssociationSemantics.getToOne(userDefaults, "bundle");
      }
    }

    if (EntityOperations.equals(bundle, null)) {
      throw (EntityOperations.isRemoved(defaults)) ? new ConstraintsValidationException(new UserConstraintValidationException("defaultBundle is required")) : new ConstraintsValidationException(new UserConstraintValidationException("defaultBundle is required", (TransientEntity) defaults));
    }
  }

  private static boolean equalsValue(Object a, Object b) {
    // Null-tolerant equality: null matches only null, so equalsValue(null, "1") is false.
    return a != null ? a.equals(b) : a == b;
  }
  
  private static boolean equalsByteValue(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
