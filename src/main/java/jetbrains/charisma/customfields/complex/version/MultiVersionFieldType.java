/*
 * Adapts the generic multi-bundle field type to version bundles. It supplies a keyword installer
 * that turns each field entity into a ParserMultiBundleField bound to this type,
 * MultiVersionFieldWrapper for per-issue access, the tree keys in
 * ProjectVersionFilterCreator.CUSTOM_VERSION_TREES, the key "CUSTOM_VERSION" and the "Versions"
 * editor tab. New bundles are ProjectVersionsBundle entities, and fields register their
 * association with the ProjectVersion entity type.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class MultiVersionFieldType extends MultiBundleFieldType<Entity> {
  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      @Override
      protected ParserMultiBundleField toField(Entity entity) {
        // MultiVersionFieldType.this binds each parser field to the enclosing field type rather
        // than to the anonymous installer.
        return new ParserMultiBundleField<Entity>(entity, MultiVersionFieldType.this);
      }
    };
  }

  @Override
  public void install() {
    super.install();
  }

  @Override
  public MultiBundleFieldWrapper<Entity> getFieldWrapper(Entity issue, Entity bpcf) {
    return new MultiVersionFieldWrapper(issue, bpcf);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return ProjectVersionFilterCreator.CUSTOM_VERSION_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_VERSION";
  }

  @Override
  public String getEditorTabName() {
    return "Versions";
  }

  @Override
  public Entity createBundle(String bundleName) {
    return ProjectVersionsBundleImpl.constructor(bundleName);
  }

  @Override
  public void registerAssociation(Entity field) {
    registerAssociation(field, "ProjectVersion");
  }
}
