/*
 * Wraps a single-valued issue custom field whose value is an entity from the field's "bundle". It
 * gives editors the current value, a colour and CSS class built from that value, and the bundle's
 * sorted entries as choices. The getFakeValue/setFakeValue pair forwards to getValue/setValue
 * through a plain Entity, so callers without the generic type can still bind to it.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.FieldColor;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, T> {

  public SingleBundleFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  public String getCssClass() {
    // The CSS class comes from the current value's own persistent "Field" class instance, which is
    // given the value again to compute it.
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(getValue(), "Field")).getMyColor(getValue());
  }

  @Override
  public FieldColor getColor() {
    // Foreground and background both come from the same palette entry, picked by the value's
    // "colorIndex" property; an unset index falls back to 0.
    return new FieldColor(IndexedPallete.getByIndex(((Integer) PrimitiveAssociationSemantics.get(getValue(), "colorIndex", Integer.class, Integer.valueOf(0))).intValue()).getFg(),
        IndexedPallete.getByIndex(((Integer) PrimitiveAssociationSemantics.get(getValue(), "colorIndex", Integer.class, Integer.valueOf(0))).intValue()).getBg());
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    // The choices are the field's "bundle" entity, sorted by that bundle's "FieldBundle"
    // persistent class.
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getSorted(
        AssociationSemantics.getToOne(field, "bundle"));
  }

  @Override
  public T getValue() {
    return (T) getFieldValue();
  }

  @Override
  public void setValue(T value) {
    setFieldValue(value);
  }

  public Entity getFakeValue() {
    return (Entity) getValue();
  }

  public void setFakeValue(Entity fakeValue) {
    this.setValue((T) fakeValue);
  }

}
