/*
 * Describes the multi-value enumeration custom field type for the shared multi-bundle machinery.
 * It supplies the "CUSTOM_ENUM" key, the tree keys from EnumFieldFilterCreator, the "Enumerations"
 * editor tab name and a way to create new bundles. It also provides a query-parser installer that
 * wraps each entity as a multi-bundle field of this type.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class MultiEnumFieldType extends MultiBundleFieldType<Entity> {

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // Each entity the parser installer meets is wrapped as a ParserMultiBundleField bound to this
    // field type.
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      protected ParserMultiBundleField toField(Entity entity) {
        return new ParserMultiBundleField<Entity>(entity, MultiEnumFieldType.this);
      }
    };
  }

  public void install() {
    super.install();
  }

  public Iterable<String> getTreeKeys() {
    return EnumFieldFilterCreator.CUSTOM_ENUM_TREES;
  }

  public String getKey() {
    return "CUSTOM_ENUM";
  }

  public String getEditorTabName() {
    return "Enumerations";
  }

  public Entity createBundle(String bundleName) {
    // New bundles are EnumFieldsBundle entities, each created empty under the given name.
    return EnumFieldsBundleImpl.constructor(bundleName);
  }

  public void registerAssociation(Entity association) {
    // Associations are registered against the "EnumField" entity type.
    registerAssociation(association, "EnumField");
  }
}
