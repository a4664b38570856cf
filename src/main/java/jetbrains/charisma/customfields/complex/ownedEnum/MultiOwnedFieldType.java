/*
 * Plugs owned-field bundles into the generic multi-value bundle field type. It supplies a parser
 * installer that wraps entities as ParserMultiBundleField, the tree keys and type key for filters,
 * the editor tab label, bundle creation via OwnedFieldBundleImpl, and association registration
 * under "OwnedField".
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class MultiOwnedFieldType extends MultiBundleFieldType {
  protected CustomFieldKeyWordInstaller createInstaller() {
    // The anonymous installer is bound to this type instance, so each parsed field entity it wraps
    // refers back to MultiOwnedFieldType.
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      protected ParserMultiBundleField toField(Entity entity) {
        return new ParserMultiBundleField(entity, MultiOwnedFieldType.this);
      }
    };
  }

  /**
   * Adds nothing to the inherited install.
   */
  public void install() {
    super.install();
  }

  public Iterable<String> getTreeKeys() {
    return OwnedFieldFilterCreator.CUSTOM_OWNED_FIELD_TREES;
  }

  public String getKey() {
    return "CUSTOM_OWNED_FIELD";
  }

  @Override
  public String getEditorTabName() {
    return "Owned Fields";
  }

  @Override
  public Entity createBundle(String name) {
    return OwnedFieldBundleImpl.constructor(name);
  }

  @Override
  public void registerAssociation(Entity prototype) {
    registerAssociation(prototype, "OwnedField");
  }
}
