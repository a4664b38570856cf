/*
 * Persistent behaviour for bundle-backed custom field defaults: each defaults entity can link a
 * source bundle, keeps an ordered list of default Field values, and stores an attach policy byte
 * that decides how a project field gets its bundle. Before flush, the trigger checks the policy,
 * bundle and defaults against each other; it first clears any link to a removed bundle. apply() is
 * the main path: it reuses, copies or creates a bundle according to the policy, links that bundle
 * to the BundleProjectCustomField and hands over the defaults. The static constructors look up the
 * instance registered by run(), so run() must happen first.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every method takes the persistent entity as an explicit argument, and all state lives in that
 * entity's properties and links. The Java instance itself holds nothing per entity.
 */
public class BundleCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {
  /**
   * Key under which run() registers this instance and the static constructors look it up again.
   */
  private static String __ENTITY_TYPE__ = "BundleCustomFieldDefaults";
  public static final String BUNDLE_PARAM_NAME = "defaultBundle";
  public static final String ATTACH_BUNDLE_POLICY_PARAM_NAME = "attachBundlePolicy";
  public static final String DEFAULT_VALUE_NAME = "emptyValue";
  /**
   * Values of the attachBundlePolicy byte property. apply() switches on them, and the flush
   * trigger checks which bundle and defaults combinations each one allows.
   */
  public static final byte ATTACH_POLICY_AS_IS = (byte) 0x00;
  public static final byte ATTACH_POLICY_CLONE = (byte) 0x01;
  public static final byte ATTACH_POLICY_ONE_PER_PROJECT = (byte) 0x02;
  public static final byte NO_BUNDLE_POLICY = (byte) 0x2A;


  /**
   * Registers this object as the handler for the BundleCustomFieldDefaults entity type. Both
   * static constructor() methods fail to find it if this has not run.
   */
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Calls the superclass constructor directly rather than the overload below, so
   * attachBundlePolicy is not written here. Readers in this class pass ATTACH_POLICY_AS_IS as the
   * fallback, except the clone check in the flush trigger.
   */
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New defaults created without a bundle start with the as-is policy stored explicitly.
    PrimitiveAssociationSemantics.set(entity, "attachBundlePolicy", (byte) 0x00, Byte.class);
    return entity;
  }

  /**
   * Enforces the policy rules at flush and throws ConstraintsValidationException on a bad
   * combination. Every throw comes in two forms: when the entity is removed, the inner exception
   * is built without the entity; otherwise the entity is passed along as a TransientEntity.
   */
  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // This runs before the policy checks, so a removed bundle counts as no bundle. For example, a
    // clone-policy entity whose bundle was deleted gets its link cleared here and then fails the
    // clone check further down.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      if (EntityOperations.isRemoved(AssociationSemantics.getToOne(entity, "bundle"))) {
        DirectedAssociationSemantics.setToOne(entity, "bundle", null);
      }
    }
    // The one-per-project policy builds a fresh bundle in apply(), so here the entity must have
    // neither a source bundle nor any default values.
    if (BundleCustomFieldDefaultsImpl.nullSafeEquals((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS), BundleCustomFieldDefaultsImpl.ATTACH_POLICY_ONE_PER_PROJECT)) {
      if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
        if (EntityOperations.isRemoved(entity)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new policy and not null bundle. Current bundle is [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ]"));
        }
        throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new policy and not null bundle. Current bundle is [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ]", ((TransientEntity) entity)));
      } else {
        // Applies only once the bundle is null. Any default value at all is an error, and the
        // message lists every default's name, joined with ", ".
        if (!QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))) {
          if (EntityOperations.isRemoved(entity)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new policy and not empty defaults. Current defauls are [ " + IterableUtils.join(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues"))).select(new ISelector<Entity, String>() {
              public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
              }
            }), ", ") + " ]"));
          }
          throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have create new policy and not empty defaults. Current defauls are [ " + IterableUtils.join(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues"))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
          }), ", ") + " ]", ((TransientEntity) entity)));
        }
      }
    } else {
      // Under the as-is and clone policies, and any other byte value, every default value must be
      // a child of the linked bundle.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
        // containsSequence tests membership of each default in the bundle's children. The error
        // message lists only the offending ones, computed as the defaults minus the children
        // through QueryOperations.exclude.
        if (!(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).containsSequence(Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))))) {
          if (EntityOperations.isRemoved(entity)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Wrong prototype default values. Bundle [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ] doesn't contain values [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")))).select(new ISelector<Entity, String>() {
              public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
              }
            }), ", ") + " ]"));
          }
          throw new ConstraintsValidationException(new UserConstraintValidationException("Wrong prototype default values. Bundle [ " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null) + " ] doesn't contain values [ " + IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
          }), ", ") + " ]", ((TransientEntity) entity)));
        }
      } else if (BundleCustomFieldDefaultsImpl.nullSafeEquals((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, null), BundleCustomFieldDefaultsImpl.ATTACH_POLICY_CLONE)) {
        {
          if (EntityOperations.isRemoved(entity)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have clone bundle policy and empty bundle."));
          }
          throw new ConstraintsValidationException(new UserConstraintValidationException("Can't have clone bundle policy and empty bundle.", ((TransientEntity) entity)));
        }
      }
    }
  }

  /**
   * Returns an empty string when no bundle is linked. Otherwise it returns HTML showing the
   * bundle's escaped name, either as plain text or as a link with an element count.
   */
  @Override
  public String getPresentation(final Entity entity) {
    String presentation = "";
    // The tab name comes from the field type editor for this prototype's type. It is looked up
    // before the bundle check, so a prototype link is required even when there is no bundle.
    final String tabName = ((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getTabName(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")));
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      // An empty tab name means there is no configuration page to link to, so only the name is
      // written (see the else branch).
      if (StringUtils.isNotEmpty(tabName)) {
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link targets the CustomFieldsConfiguration page with the fragment
            // #tab=<tab>&<bundle parameter>=<bundle id string>. The parameter name comes from the
            // bundle's own handler and the id string from typeConvertManager. The whole URL is
            // passed through HtmlStringUtil.html.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=" + tabName + "&" + ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "Bundle")).getBundleParameterName(AssociationSemantics.getToOne(entity, "bundle")) + "=" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(AssociationSemantics.getToOne(entity, "bundle"))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)));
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
            {
              builderContext.appendIndent();
              builderContext.append("(");
              // The count comes from FieldBundleImpl.getElementsCount and shows up as "(n)" in a
              // span titled "Number of elements".
              builderContext.append(HtmlStringUtil.html(Long.valueOf(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).getElementsCount(AssociationSemantics.getToOne(entity, "bundle")))));
              builderContext.append(")");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        }, false);
      } else {
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)));
            builderContext.appendNewLine();
          }
        }, false);
      }
    }
    return presentation;
  }

  /**
   * True when the defaultValues list has at least one element. Order plays no part in the result.
   */
  @Override
  public boolean hasNonNullDefault(Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))));
  }

  /**
   * Gives a newly attached project field its bundle and default values. The bundle depends on the
   * policy, and on any other policy byte it stays null.
   */
  @Override
  public void apply(final Entity projectCustomField, final Entity entity) {
    super.apply(projectCustomField, entity);
    Entity bundle = null;
    // A missing policy is read as as-is, so the field shares the defaults' own bundle without
    // copying it.
    switch ((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS)) {
      case ATTACH_POLICY_AS_IS:
        bundle = AssociationSemantics.getToOne(entity, "bundle");
        break;
      // Inside a project created in this same transaction, bundle fields that were already
      // attached from the same source bundle under the clone policy share one copy. Any other
      // project always gets a new copy.
      case ATTACH_POLICY_CLONE:
        if (EntityOperations.isNew(AssociationSemantics.getToOne(projectCustomField, "project"))) {
          // The project's other BundleProjectCustomFields; nullSafeNotEquals leaves out the field
          // being applied right now.
          Iterable<Entity> alreadyAttachedFields = Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectCustomField, "project"), "fields"))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return DnqUtils._instanceOf(it, "BundleProjectCustomField") && nullSafeNotEquals(it, projectCustomField);
            }
          }).select(new ISelector<Entity, Entity>() {
            public Entity select(Entity it) {
              return DnqUtils.cast(it, "BundleProjectCustomField");
            }
          });
          // First field whose prototype defaults also use the clone policy with the same source
          // bundle. Its bundle is then reused.
          Entity field = QueryOperations.getFirst(Sequence.fromIterable(alreadyAttachedFields).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "prototype"), "defaults"), "BundleCustomFieldDefaults");
              return BundleCustomFieldDefaultsImpl.nullSafeEquals((Byte) PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS), BundleCustomFieldDefaultsImpl.ATTACH_POLICY_CLONE) && EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), AssociationSemantics.getToOne(entity, "bundle"));
            }
          }));
          if (!EntityOperations.equals(field, null)) {
            bundle = AssociationSemantics.getToOne(field, "bundle");
          }
        }
        // No sibling copy was found, or the project already existed, so the source bundle is
        // copied under a generated unique name.
        if (EntityOperations.equals(bundle, null)) {
          String newBundleName = generateBundleName(projectCustomField, entity);
          bundle = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).createCopy(newBundleName, AssociationSemantics.getToOne(entity, "bundle"));
        }
        break;
      // Builds a new bundle through the prototype's BundleCustomFieldType, named by
      // UniqueBundleNameUtil from the field and the defaults' bundle link. The flush trigger
      // requires that link and the defaults to be empty for this policy.
      case ATTACH_POLICY_ONE_PER_PROJECT:
        String newBundleName = UniqueBundleNameUtil.generateUniqueBundleName(projectCustomField, AssociationSemantics.getToOne(entity, "bundle"));
        bundle = ((BundleCustomFieldType) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(projectCustomField, "prototype"))).createBundle(newBundleName);
        break;
      default:
        break;
    }
    // The bundle ends up on the project field even when it is null, which is the result for an
    // unknown policy byte.
    final Entity bpcf = DnqUtils.cast(projectCustomField, "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(bpcf, "bundle", bundle);
    // A copied bundle has different Field entities, so the defaults are matched by name. Each
    // child of the copy is kept if some entry in defaultValues has the same name, and the children
    // are taken in the copy's own order.
    if (((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS)).byteValue() == BundleCustomFieldDefaultsImpl.ATTACH_POLICY_CLONE) {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bpcf, "BundleProjectCustomField")).setDefaultValues(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity cloned) {
          return !QueryOperations.isEmpty(QueryOperations.query(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(cloned, "name", String.class, null)));
            }
          }.invoke(), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)));
        }
      }), bpcf);
    } else {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bpcf, "BundleProjectCustomField")).setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)), bpcf);
    }
  }

  /**
   * Delegates to UniqueBundleNameUtil using the field and this entity's bundle link; apply() uses
   * it to name copies made under the clone policy.
   */
  public String generateBundleName(Entity customField, Entity entity) {
    return UniqueBundleNameUtil.generateUniqueBundleName(customField, AssociationSemantics.getToOne(entity, "bundle"));
  }

  /**
   * Replaces the whole ordered list. The counter on the entity is reset to 0, then each added
   * value gets the counter plus 256 as its order key, which is also stored back as the new
   * counter. For values a, b and c the keys are 256, 512 and 768, and the counter ends at 768.
   * Queries sort on this element order property.
   */
  public void setDefaultValues(Iterable<Entity> defaultValues, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        // The order counter is reset together with the clear, so keys restart at 256 rather than
        // continuing from the previous list.
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(defaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // The inner set writes the new counter and returns it, and that value becomes the
            // added Field's element order key.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleCustomFieldDefaults_defaultValues", (Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  /**
   * True only for the clone policy. A missing policy counts as as-is, so it gives false.
   */
  public boolean isClone(Entity entity) {
    return BundleCustomFieldDefaultsImpl.nullSafeEquals((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS), BundleCustomFieldDefaultsImpl.ATTACH_POLICY_CLONE);
  }

  /**
   * Passing false writes as-is, which overwrites a one-per-project policy as well.
   */
  public void setClone(boolean value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "attachBundlePolicy", value ? BundleCustomFieldDefaultsImpl.ATTACH_POLICY_CLONE : BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS, Byte.class);
  }

  /**
   * Builds a new defaults entity with the same bundle and attaches it as the given prototype's
   * aggregated defaults, with the back link prototype. It then copies the ordered values, the
   * null-value settings and the policy.
   */
  @Override
  public Entity clone(Entity prototype, Entity entity) {
    final Entity defaults = constructor(AssociationSemantics.getToOne(entity, "bundle"));
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    // The source values are read in their stored order and appended with the same 256-step keys as
    // setDefaultValues. The new list keeps that order and links the same Field entities.
    Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(entity, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", (Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    // Fallbacks used when a property is unset: canHaveNullValue is TRUE and the policy is as-is.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", (Boolean) PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, Boolean.TRUE), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, BundleCustomFieldDefaultsImpl.ATTACH_POLICY_AS_IS), Byte.class);
    return defaults;
  }

  /**
   * Goes through the instance registered by run() so that the bundle-taking _constructor of this
   * class is used.
   */
  public static Entity constructor(Entity bundle) {
    return ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  /**
   * Variant that creates defaults with no bundle and the as-is policy stored explicitly.
   */
  public static Entity constructor() {
    return ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Two nulls are equal, and exactly one null is unequal. A byte constant passed as b is boxed to
   * Byte, so nullSafeEquals((Byte) 1, ATTACH_POLICY_CLONE) is true.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Exact negation of nullSafeEquals: false when both are null, true when exactly one is null.
   */
  private static boolean nullSafeNotEquals(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
