/*
 * Extends the supplied-field base for fields whose values are "children" of a bundle entity given
 * by getFieldBundle. createDefaults builds the BundleCustomFieldDefaults for the prototype and can
 * link a named default value, creating it in the bundle if it is missing. createValueFromString
 * and insertMissingValues add absent names to the bundle through the subclass's createValue.
 * createProjectFieldFromPrototype attaches the bundle to new project fields of this type, and
 * setDefaultValue either sets the issue's value to null or sets it by name.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BaseBundleSuppliedField extends BaseSuppliedField {

  public abstract Entity getFieldBundle();

  public Entity createDefaults() {
    // The defaults are built for getFieldBundle, and their "bundle" link is read back, so the
    // lookup and value creation below use that bundle.
    final Entity defaults = BundleCustomFieldDefaultsImpl.constructor(this.getFieldBundle());
    final Entity fieldsBundle = AssociationSemantics.getToOne(defaults, "bundle");
    String defaultValueName = this.getDefaultValueName();
    // Empties defaultValues and resets its ordering counter to 0 before any value is added.
    new _FunctionTypes._return_P0_E0<Comparable>() {

      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
        return PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();
    if (defaultValueName != null) {

      // Takes the first child of the bundle whose name equals defaultValueName; if none is found,
      // one is made with createValue.
      final Wrappers._T<Entity> field = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(fieldsBundle, "children")), "Field", new PropertyEqual("name", defaultValueName))));
      if (EntityOperations.equals(field.value, null)) {
        field.value = this.createValue(this.getDefaultValueName(), fieldsBundle);
      }
      new _FunctionTypes._return_P0_E0<Comparable>() {

        public Comparable invoke() {
          Entity addend = field.value;
          DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
          // Adds the value and keeps the list ordered: the counter on the defaults rises by 256,
          // and the new total becomes the value's element order. After the reset to 0, the single
          // default therefore gets order 256.
          return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
        }
      }.invoke();
    }
    // These settings come from overridable hooks. By default null values are not allowed, the
    // attach policy is 0 and the null text is "No " plus the field name.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", this.canHaveNullValue(), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", this.getAttachBundlePolicy(), Byte.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", this.getEmptyFieldText(), String.class);
    return defaults;
  }

  public Object createValueFromString(Entity field, String valueName, boolean create) {
    Object value = null;
    // A missing name is added to the field's own bundle only when create is set and the field is a
    // BundleProjectCustomField.
    if (create && DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      Entity fieldBundle = AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle");

      if (QueryOperations.isEmpty(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(fieldBundle, "children")), "Field", new PropertyEqual("name", valueName)))) {
        value = this.createValue(valueName, fieldBundle);
      }
    }
    // An existing name, create set to false, a non-bundle field or a null from createValue all
    // fall through to the project field's own string conversion.
    if (value == null) {
      value = super.createValueFromString(field, valueName, create);
    }
    return value;
  }

  /**
   * Makes sure each old value's name, read from the property oldEntityNameProperty, exists in the
   * bundle. Each missing name is created and then followed by an intermediate commit of the
   * current session.
   */
  public void insertMissingValues(final String oldEntityNameProperty, Iterable<Entity> oldValues) {
    Iterable<String> oldValueNames = Sequence.fromIterable(((Iterable<Entity>) oldValues)).select(new ISelector<Entity, String>() {

      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, oldEntityNameProperty, String.class, null);
      }
    });
    for (String oldValueName : Sequence.fromIterable(((Iterable<String>) oldValueNames))) {
      if (QueryOperations.isEmpty(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(this.getFieldBundle(), "children")), "Field", new PropertyEqual("name", oldValueName)))) {
        this.createValue(oldValueName, this.getFieldBundle());
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }
  }

  public abstract String getDefaultValueName();

  protected abstract Entity createValue(String valueName, Entity bundle);

  /**
   * Subclasses override this to allow an empty value; createDefaults stores the result as
   * canHaveNullValue.
   */
  protected boolean canHaveNullValue() {
    return false;
  }

  /**
   * createDefaults stores this as attachBundlePolicy; it is 0 unless overridden.
   */
  public byte getAttachBundlePolicy() {
    return 0;
  }

  /**
   * With no default name, the issue's value is set to null through the prototype of a project
   * field, which is created if needed. Otherwise the named value is set and created in the bundle
   * if absent.
   */
  public void setDefaultValue(Entity issue) {
    String defaultValueName = this.getDefaultValueName();
    if (defaultValueName == null) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.getProjectField(AssociationSemantics.getToOne(issue, "project"), true), "prototype"), "CustomFieldPrototype")).setValue(issue, null, AssociationSemantics.getToOne(this.getProjectField(AssociationSemantics.getToOne(issue, "project"), true), "prototype"));
    } else {
      this.setValue(issue, defaultValueName, true);
    }
  }

  protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
    Entity createdField = super.createProjectFieldFromPrototype(project, prototype);
    // Only fields whose prototype has this class's type get the bundle, and a bundle that is
    // already linked is kept.
    if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) == this.getCustomFieldType()) {
      Entity bundleField = DnqUtils.cast(createdField, "BundleProjectCustomField");
      if (EntityOperations.equals(AssociationSemantics.getToOne(bundleField, "bundle"), null)) {
        DirectedAssociationSemantics.setToOne(bundleField, "bundle", this.getFieldBundle());
      }
    }
    return createdField;
  }
}
