/*
 * A base for custom fields defined in code. It finds or creates the CustomFieldPrototype by field
 * name, the field for a given project and the keyword-parser category; subclasses supply the field
 * type, the defaults entity and value handling. setValue ties these together: from the issue to
 * its project, to the project field, to a value parsed from a string, which is then stored on the
 * issue through the prototype. Name, aliases, ordinal and default visibility are plain settings
 * that are written onto a prototype only when it is first created.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseSuppliedField implements SuppliedField {

  private String myFieldName;
  private String myAliases;
  private int myOrdinal;
  private boolean myVisibleByDefault;

  /**
   * Fields start visible by default, and this setting is copied to new prototypes.
   */
  public BaseSuppliedField() {
    this.setVisibleByDefault(true);
  }

  public Entity getPrototype() {
    return this.getPrototype(false);
  }

  /**
   * Returns the prototype named by getFieldName. When none exists, it is created through the field
   * type and given visibility, auto-attach, defaults, ordinal and aliases. An existing prototype
   * of this type that has no defaults gets them here.
   */
  @NotNull
  public Entity getPrototype(boolean attach) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(this.getFieldName());
    if (EntityOperations.equals(prototype, null)) {
      prototype = this.getCustomFieldType().syncCreatePrototype(this.getFieldName());
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", true, Boolean.class);
      PrimitiveAssociationSemantics.set(prototype, "autoAttached", this.isAutoAttached(), Boolean.class);
      AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", createDefaults());
      PrimitiveAssociationSemantics.set(prototype, "ordinal", this.getOrdinal(), Integer.class);
      // Aliases are written only when set, so a null value leaves the prototype's aliases unset.
      if (this.getAliases() != null) {
        PrimitiveAssociationSemantics.set(prototype, "aliases", this.getAliases(), String.class);
      }
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", this.getVisibleByDefault(), Boolean.class);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) == this.getCustomFieldType()) {
      AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", this.createDefaults());
    }
    return prototype;
  }

  @Nullable
  public Entity getProjectField(final Entity project, boolean create) {
    Entity prototype = this.getPrototype();
    Entity pcf = QueryOperations.getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.equals(pcf, null) && create) {
      // Creation runs while holding this object's monitor, so two threads using the same instance
      // do not run createProjectFieldFromPrototype at the same time.
      synchronized (this) {
        pcf = this.createProjectFieldFromPrototype(project, prototype);
      }
    }
    return pcf;
  }

  @Nullable
  public CategorizedCustomField getParserField() {
    Entity prototype = this.getPrototype();
    CategorizedCustomField parserField = null;
    if (!(EntityOperations.equals(prototype, null))) {
      CustomFieldNode node = CustomFieldNode.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), prototype);
      if (node != null) {
        parserField = node.getCategory();
      }
    }
    return parserField;
  }

  /**
   * Nothing happens when the project has no such field and create is false.
   */
  public void setValue(Entity issue, String valueName, boolean create) {
    Entity project = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue);
    Entity field = this.getProjectField(project, create);
    if (!(EntityOperations.equals(field, null))) {
      // The parsed value is passed as a one-element sequence to setValues on the prototype linked
      // to the project field.
      Object value = this.createValueFromString(field, valueName, create);
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.<Object>singleton(value), AssociationSemantics.getToOne(field, "prototype"));
    }
  }

  protected abstract Entity createDefaults();

  /**
   * The default conversion goes to the project field; BaseBundleSuppliedField first tries creating
   * a missing bundle value.
   */
  protected Object createValueFromString(Entity field, String valueName, boolean create) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(valueName, field);
  }

  protected abstract CustomFieldType getCustomFieldType();

  public abstract void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValues);

  /**
   * Every value is accepted by default.
   */
  public boolean checkValue(Entity issue, Entity oldEntity) {
    return true;
  }

  public boolean hasChanges(Entity issue) {
    // Uses findPrototype rather than getPrototype so this check never creates a prototype; without
    // a prototype there are no changes.
    if (!(EntityOperations.equals(CustomFieldPrototypeImpl.findPrototype(this.getFieldName()), null))) {
      return this.getCustomFieldType().hasChanges(issue, this.getPrototype());
    }
    return false;
  }

  public String getNewValueName(String oldValueName) {
    return oldValueName;
  }

  /**
   * By default this sets a null value name and does not create the project field, so issues in
   * projects without the field are left alone.
   */
  public void setDefaultValue(Entity issue) {
    this.setValue(issue, null, false);
  }

  /**
   * For a field named Priority this returns "No Priority".
   */
  public String getEmptyFieldText() {
    return "No " + this.getFieldName();
  }

  protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
    // The prototype's field type creates the project field, and its empty-value text is set from
    // getEmptyFieldText.
    Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
    PrimitiveAssociationSemantics.set(pcf, "nullValueText", this.getEmptyFieldText(), String.class);
    return pcf;
  }

  /**
   * This is copied to new prototypes as autoAttached.
   */
  public boolean isAutoAttached() {
    return true;
  }

  public String getFieldName() {
    return this.myFieldName;
  }

  public void setFieldName(String value) {
    this.myFieldName = value;
  }

  public String getAliases() {
    return this.myAliases;
  }

  public void setAliases(String value) {
    this.myAliases = value;
  }

  public int getOrdinal() {
    return this.myOrdinal;
  }

  public void setOrdinal(int value) {
    this.myOrdinal = value;
  }

  public boolean getVisibleByDefault() {
    return this.myVisibleByDefault;
  }

  public void setVisibleByDefault(boolean value) {
    this.myVisibleByDefault = value;
  }
}
