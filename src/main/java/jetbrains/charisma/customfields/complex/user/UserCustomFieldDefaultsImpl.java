/*
 * Persistent behaviour for the defaults of a user-type custom field. The defaults hold a users
 * bundle, an ordered list of default users, and a byte attach policy that decides which bundle a
 * project field receives: 0 reuses the bundle, 1 copies it and 2 creates a new one. run()
 * registers the single instance under the entity type name, and the static constructors look that
 * instance up; the instance methods work on an Entity passed as _this rather than on fields. The
 * before-flush trigger keeps policy, bundle and default users consistent, apply() copies the
 * result onto a project custom field, and clone() duplicates the defaults for another prototype.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {

  /**
   * Entity type name, and also the key under which run() registers this object and under which
   * both static constructors look it up.
   */
  private static String __ENTITY_TYPE__ = "UserCustomFieldDefaults";

  /**
   * Both static constructors fetch the instance registered here, so this must run before either is
   * used.
   */
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds the entity through the base class's own _constructor(String), not the override below,
   * so the attach policy is not set here; it then links the given bundle, which may be null.
   */
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity _entity_ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(_entity_, "bundle", bundle);
    return _entity_;
  }

  /**
   * Used by constructor() without a bundle; it starts the attach policy at 0, the value that
   * apply() treats as using the bundle as it is.
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _entity_ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(_entity_, "attachBundlePolicy", Byte.valueOf((byte) 0), Byte.class);
    return _entity_;
  }

  /**
   * Each violation throws ConstraintsValidationException wrapping a
   * UserConstraintValidationException, which carries _this as a TransientEntity only when _this
   * itself is not being removed. The checks run in this order: policy 2 needs no bundle and no
   * default users; otherwise a set bundle must contain the default users; otherwise policy 1 is
   * rejected because there is no bundle to copy.
   */
  @Override
  public void executeBeforeFlushTrigger(final Entity _this) {
    super.executeBeforeFlushTrigger(_this);
    // A link to a deleted bundle is dropped first, so the checks below see no bundle; with policy
    // 1 that then fails the last check.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null) && EntityOperations.isRemoved(AssociationSemantics.getToOne(_this, "bundle"))) {
      DirectedAssociationSemantics.setToOne(_this, "bundle", null);
    }
    // A null policy matches neither 2 here nor 1 below, because nullSafeEquals returns false when
    // only its first argument is null.
    if (nullSafeEquals((Byte) PrimitiveAssociationSemantics.get(_this, "attachBundlePolicy", Byte.class, null), (byte) 2)) {
      if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null)) {
        throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new attach plicy and not null default bundle. Current bundle is [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null) + " ]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new attach plicy and not null default bundle. Current bundle is [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null) + " ]", (TransientEntity) _this)));
      }
      // Default users are read in ascending element order; the same query feeds the error message,
      // which lists each login or <no user>.
      if (!QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)))) {
        throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new attach policy and not empty default values. Current values are [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ") + " ]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new attach policy and not empty default values. Current values are [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ") + " ]", (TransientEntity) _this)));
      }
    } else if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null)) {
      // For example, bundle users {a, b} with defaults [a, c] fail this check, and the message
      // names only c, found by excluding the bundle's users from the defaults.
      if (!Sequence.fromIterable(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(_this, "bundle"))).containsSequence(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))))) {
        throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException("Wrong prototype default values. Baundle [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null) + " ] doesn't contain users [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(_this, "bundle")))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ") + " ]")) : new ConstraintsValidationException(new UserConstraintValidationException("Wrong prototype default values. Baundle [ " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null) + " ] doesn't contain users [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(_this, "bundle")))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ") + " ]", (TransientEntity) _this)));
      }
    } else if (nullSafeEqualsOther((Byte) PrimitiveAssociationSemantics.get(_this, "attachBundlePolicy", Byte.class, null), (byte) 1)) {
      // Reached only with no bundle and a policy other than 2; policy 0 or a null policy with no
      // bundle passes.
      throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't have clone bundle policy and empty default bundle.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't have clone bundle policy and empty default bundle.", (TransientEntity) _this)));
    }
  }

  /**
   * True as soon as one default user exists; the ordering in the query does not affect the
   * emptiness test.
   */
  @Override
  public boolean hasNonNullDefault(final Entity _this) {
    return !QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)));
  }

  /**
   * Returns empty text when no bundle is set. With a bundle it returns HTML: a link to the
   * bundle's tab on the custom fields configuration page followed by the element count, or only
   * the escaped bundle name when the tab name is empty.
   */
  @Override
  public String getPresentation(final Entity _this) {
    String presentation = "";
    // The tab name comes from the editors service, keyed by the type of the linked prototype, so
    // the prototype link must be set.
    final String tabName = ((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getTabName(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(_this, "prototype")));
    // dig into the bundle and shortly summarize its content

    if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null)) {
      if (StringUtils.isNotEmpty(tabName)) {
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link target is the CustomFieldsConfiguration template URI with a fragment such
            // as #tab=<tab>&<bundle parameter>=<bundle as text>, escaped as a whole for the
            // attribute.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=" + tabName + "&" + ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).getBundleParameterName(AssociationSemantics.getToOne(_this, "bundle")) + "=" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(AssociationSemantics.getToOne(_this, "bundle"))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Number of elements"));
            builderContext.append("\"");
            builderContext.append(" class=\"light\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("(");
            // The count comes from the bundle and shows as, for example, (12) inside a span titled
            // Number of elements.
            builderContext.append(HtmlStringUtil.html(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).getElementsCount(AssociationSemantics.getToOne(_this, "bundle"))));
            builderContext.append(")");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        }, false);
      } else {
        // Without a tab name no link is built, so only the escaped bundle name is emitted.
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null)));
            builderContext.appendNewLine();
          }
        }, false);
      }
    }
    return presentation;
  }

  /**
   * After the base class has applied its part, picks a bundle for the project field from the
   * policy, then sets that bundle and the ordered default users on the field viewed as
   * UserProjectCustomField.
   */
  @Override
  public void apply(Entity projectCustomField, final Entity _this) {
    super.apply(projectCustomField, _this);

    Entity bundle = null;
    // An unset policy reads as 0; any value outside 0 to 2 falls to default and leaves the project
    // field with a null bundle.
    switch ((Byte) PrimitiveAssociationSemantics.get(_this, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))) {
      case 0:
        bundle = AssociationSemantics.getToOne(_this, "bundle");
        break;

      case 1:
        String clonedBundleName = generateBundleName(projectCustomField, _this);
        // Copies this bundle under a generated unique name; the before-flush trigger rejects
        // policy 1 when no bundle is set.
        bundle = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "bundle"), "UsersBundle")).createCopy(clonedBundleName, AssociationSemantics.getToOne(_this, "bundle"));
        break;

      case 2:
        String newBundleName = generateBundleName(projectCustomField, _this);
        // Creates an empty bundle; under this policy the trigger requires the default users to be
        // empty, so the call below normally adds none.
        bundle = UsersBundleImpl.constructor(newBundleName);
        break;

      default:
        break;
    }

    // The cast gives the project field the user-specific type whose bundle and default users are
    // set here.
    final Entity upc = DnqUtils.cast(projectCustomField, "UserProjectCustomField");
    DirectedAssociationSemantics.setToOne(upc, "bundle", bundle);
    ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(upc, "UserProjectCustomField")).setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), upc);
  }

  public String generateBundleName(Entity projectCustomField, Entity _this) {
    // Uniqueness is decided by UniqueBundleNameUtil from the project field and the current bundle.
    return UniqueBundleNameUtil.generateUniqueBundleName(projectCustomField, AssociationSemantics.getToOne(_this, "bundle"));
  }

  /**
   * Replaces the default users, keeping the order of the input. The association is cleared and the
   * counter reset to 0 first; each added user then raises the counter by 256 and takes the new
   * value as its order, so three users get 256, 512 and 768. An empty input leaves an empty list
   * with the counter at 0.
   */
  public void setDefaultValues(final Iterable<Entity> defaultValues, final Entity _this) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(_this, "defaultValues");
        return PrimitiveAssociationSemantics.set(_this, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(defaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity element) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = element;
            DirectedAssociationSemantics.createToMany(_this, "defaultValues", addend);
            // The result of the inner set, the counter value just stored, becomes the order
            // property written on the user entity itself.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(_this, "_int_association_order_UserCustomFieldDefaults_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(_this, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  public boolean isClone(final Entity _this) {
    // True only for policy 1; policy 2 reads as false here.
    return ((Byte) PrimitiveAssociationSemantics.get(_this, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))).byteValue() == 1;
  }

  public void setClone(boolean value, final Entity _this) {
    // Passing false always writes 0, so it also turns policy 2 into 0.
    PrimitiveAssociationSemantics.set(_this, "attachBundlePolicy", Byte.valueOf(value ? (byte) 1 : (byte) 0), Byte.class);
  }

  @Override
  public Entity clone(final Entity prototype, final Entity _this) {
    final Entity defaults = constructor(AssociationSemantics.getToOne(_this, "bundle"));
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (Byte) PrimitiveAssociationSemantics.get(_this, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)), Byte.class);
    // Users are copied in ascending order and renumbered in 256 steps on the new entity's counter,
    // as in setDefaultValues.
    Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity element) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = element;
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", (String) PrimitiveAssociationSemantics.get(_this, "nullValueText", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", (Boolean) PrimitiveAssociationSemantics.get(_this, "canHaveNullValue", Boolean.class, true), Boolean.class);
    // The aggregation sets both ends of the link: the prototype's defaults and the new entity's
    // prototype.
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    return defaults;
  }

  public static Entity constructor(Entity bundle) {
    // The bundle may be null; the lookup needs run() to have registered the instance.
    return ((UserCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((UserCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    // When o1 is null the result is whether o2 is null too; both callers pass a non-null byte, so
    // a null policy gives false.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  private static boolean nullSafeEqualsOther(Object o1, Object o2) {
    // Same test as nullSafeEquals, used for the policy 1 check in the trigger.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
