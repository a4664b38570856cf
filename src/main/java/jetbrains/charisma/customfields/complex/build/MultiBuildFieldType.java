/*
 * Defines the multi-value build custom field type. It supplies the key "CUSTOM_BUILD", the tree
 * keys from BuildFilterCreator and the "Builds" editor tab, and links prototypes to "Build".
 * BuildsBundleImpl creates its bundles, and the keyword installer wraps each field entity in a
 * ParserMultiBundleField tied to this type.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class MultiBuildFieldType extends MultiBundleFieldType<Entity> {
  public MultiBuildFieldType() {
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return BuildFilterCreator.CUSTOM_BUILD_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_BUILD";
  }

  @Override
  public void registerAssociation(Entity prototype) {
    this.registerAssociation(prototype, "Build");
  }

  @Override
  public String getEditorTabName() {
    return "Builds";
  }

  @Override
  public Entity createBundle(String name) {
    return BuildsBundleImpl.constructor(name);
  }

  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      @Override
      protected ParserMultiBundleField toField(Entity entity) {
        return new ParserMultiBundleField<Entity>(entity, MultiBuildFieldType.this);
      }
    };
  }
}
