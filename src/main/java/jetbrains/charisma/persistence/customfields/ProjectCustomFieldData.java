/*
 * Holds the editable settings of one project custom field, whether the field entity already exists
 * or is still to be created. While no field entity is stored, the prototype, null-value text and
 * can-be-empty flag live in local fields. Once one is stored, the same getters and setters read
 * and write that entity's properties instead. apply() builds a new field from the prototype's type
 * and copies the pending values onto it, then lets the optional callback accept or reject the
 * result. For a new field, call setPrototype before setNullValueText, because choosing a prototype
 * resets the text.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldData {

  /**
   * Null means the field is new; every accessor below tests this to choose between the entity and
   * the pending fields.
   */
  private Entity _projectCustomField = null;
  /**
   * Pending prototype, text and flag, used only while the field is new; the flag starts as true.
   */
  private Entity _newPrototype = null;
  private String _newNullValueText;
  private boolean _canBeEmpty = true;
  private Entity myProject;
  /**
   * Callback receiving the field and its can-be-empty flag; a false result rejects the field in
   * apply().
   */
  private _FunctionTypes._return_P2_E0<? extends Boolean, ? super Entity, ? super Boolean> myApply;

  public ProjectCustomFieldData(Entity project, Entity projectCustomField) {
    setProject(project);
    setProjectCustomField(projectCustomField);
  }

  public boolean isNew() {
    return EntityOperations.equals(_projectCustomField, null);
  }

  public boolean hasUsages() {
    // A new field has no usages, so this returns false without querying issues.
    return !(EntityOperations.equals(_projectCustomField, null)) && !(QueryOperations.isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(_projectCustomField, "ProjectCustomField")).getIssuesWithValues(_projectCustomField)));
  }

  public Entity apply() {
    Entity projectCustomField = _projectCustomField;
    // Only a new field with a chosen prototype is built here, and the pending text and flag are
    // copied onto it; with no prototype the result stays null.
    if (EntityOperations.equals(projectCustomField, null) && !(EntityOperations.equals(_newPrototype, null))) {
      projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_newPrototype, "CustomFieldPrototype")).getType(_newPrototype).getProjectCustomField(getProject(), _newPrototype);
      PrimitiveAssociationSemantics.set(projectCustomField, "nullValueText", _newNullValueText, String.class);
      PrimitiveAssociationSemantics.set(projectCustomField, "canBeEmpty", _canBeEmpty, Boolean.class);
    }
    // a rejected field without usages is discarded
    if (getApply() != null && !(getApply().invoke(projectCustomField, getCanBeEmpty())) && !(hasUsages())) {
      // hasUsages looks at the stored field, which stays null for a newly built one, so a rejected
      // new field is always dropped, while an existing one with issue values is kept.
      projectCustomField = null;
    }
    return projectCustomField;
  }

  public Iterable<Entity> getAvailablePrototypes() {
    // Prototypes already attached to one of this project's fields are excluded, so they are not
    // offered again.
    return QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(getProject(), "fields")), "prototype"));
  }

  public boolean permitsDefaultValue() {
    boolean can = false;
    // Without a prototype there is no type to ask, so the answer is false; this check also keeps
    // getType from running on null.
    if (!(EntityOperations.equals(getPrototype(), null))) {
      can = getType().permitsDefaultValue();
    }
    return can;
  }

  public Entity getProjectCustomField() {
    return _projectCustomField;
  }

  public void setProjectCustomField(Entity value) {
    _projectCustomField = value;
  }

  public boolean getCanBeEmpty() {
    return (EntityOperations.equals(_projectCustomField, null) ? _canBeEmpty : ((Boolean) PrimitiveAssociationSemantics.get(_projectCustomField, "canBeEmpty", Boolean.class, null)));
  }

  public void setCanBeEmpty(boolean value) {
    if (!(EntityOperations.equals(_projectCustomField, null))) {
      PrimitiveAssociationSemantics.set(_projectCustomField, "canBeEmpty", value, Boolean.class);
    } else {
      _canBeEmpty = value;
    }
  }

  public Entity getPrototype() {
    return (EntityOperations.equals(_projectCustomField, null) ? _newPrototype : AssociationSemantics.getToOne(_projectCustomField, "prototype"));
  }

  public void setPrototype(Entity value) {
    if (!(EntityOperations.equals(_projectCustomField, null))) {
      UndirectedAssociationSemantics.setManyToOne(value, "instances", "prototype", _projectCustomField);
    } else {
      _newPrototype = value;
      // A prototype named Priority gives the text No Priority; this replaces any text set earlier.
      _newNullValueText = "No " + (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
    }
    // The prototype's defaults set the flag from canHaveNullValue, using true when that value is
    // unset; with no defaults entity the field may be empty.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(value, "defaults"), null))) {
      setCanBeEmpty(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(value, "defaults"), "canHaveNullValue", Boolean.class, true)));
    } else {
      setCanBeEmpty(true);
    }
  }

  public String getNullValueText() {
    return (EntityOperations.equals(_projectCustomField, null) ? _newNullValueText : (String) PrimitiveAssociationSemantics.get(_projectCustomField, "nullValueText", String.class, null));
  }

  public void setNullValueText(String value) {
    if (!(EntityOperations.equals(_projectCustomField, null))) {
      PrimitiveAssociationSemantics.set(_projectCustomField, "nullValueText", value, String.class);
    } else {
      _newNullValueText = value;
    }
  }

  public Entity getProject() {
    return myProject;
  }

  private void setProject(Entity value) {
    myProject = value;
  }

  public _FunctionTypes._return_P2_E0<? extends Boolean, ? super Entity, ? super Boolean> getApply() {
    return myApply;
  }

  public void setApply(_FunctionTypes._return_P2_E0<? extends Boolean, ? super Entity, ? super Boolean> value) {
    myApply = value;
  }

  public CustomFieldType getType() {
    // Requires a prototype, either the stored field's or the pending one.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype")).getType(getPrototype());
  }
}
