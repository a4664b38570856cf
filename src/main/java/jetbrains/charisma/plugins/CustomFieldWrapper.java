package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.FieldColor;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.executor.ComponentCallback;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One custom field of one issue, as an editor sees it: the value read and written through the
 * field's prototype, its text, whether the current user may change it, and where a "field
 * required" message for it goes.
 *
 * @param <T> the project custom field entity
 * @param <V> the value type
 */
public abstract class CustomFieldWrapper<T extends Entity, V> {
  protected final Entity issue;
  protected final T field;
  private TemplateComponent fieldEditor;

  protected CustomFieldWrapper(Entity issue, T field) {
    this.issue = issue;
    this.field = field;
  }

  public abstract V getValue();

  public abstract void setValue(V value);

  public Entity getIssue() {
    return issue;
  }

  public Entity getProjectCustomField() {
    return field;
  }

  protected Entity getPrototype() {
    return AssociationSemantics.getToOne(field, "prototype");
  }

  private CustomFieldPrototypeImpl prototypeImpl() {
    return (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype");
  }

  @SuppressWarnings("unchecked")
  protected <R> R getFieldValue() {
    return (R) prototypeImpl().getValue(issue, getPrototype());
  }

  protected void setFieldValue(Object value) {
    prototypeImpl().setValue(issue, value, getPrototype());
  }

  public String getFieldName() {
    return (String) PrimitiveAssociationSemantics.get(getPrototype(), "name", String.class, null);
  }

  /**
   * The text shown for no value.
   */
  public String getEmptyElementText() {
    return (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }

  public String getPresentation() {
    return getPresentation(DetalizationLevel.BASIC);
  }

  public String getFullPresentation() {
    return getPresentation(DetalizationLevel.FULL);
  }

  protected String getPresentation(DetalizationLevel level) {
    return prototypeImpl().getValueRenderer(getEmptyElementText(), getPrototype()).getPresentation(getValue(), level);
  }

  /**
   * Colors of the value; a field without colors gets the palette's first entry.
   */
  public FieldColor getColor() {
    return new FieldColor(IndexedPallete.getByIndex(0).getFg(), IndexedPallete.getByIndex(0).getBg());
  }

  public boolean isWriteAccessible() {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field);
  }

  public void setFieldEditor(TemplateComponent editor) {
    this.fieldEditor = editor;
  }

  public TemplateComponent getFieldEditor() {
    return fieldEditor;
  }

  /**
   * Routes a "field required" message for this field of this issue to the callback, while the
   * issue is being edited.
   */
  public void registerCallback(_FunctionTypes._void_P1_E0<? super String> callback) {
    ComponentCallback componentCallback = ComponentCallback.getCallback(issue);
    if (componentCallback != null) {
      componentCallback.register(getFieldName(), callback);
    }
  }
}
