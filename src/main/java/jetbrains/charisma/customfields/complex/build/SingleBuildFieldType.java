/*
 * Build-valued single custom field type that feeds search keywords from two installers. Its own
 * installer comes from BuildFilterCreator and follows the Build entities. The inherited installer,
 * made by createInstaller, wraps each field prototype as a ParserSingleBundleField. install adds
 * the build keywords before the superclass installs its own. Bundles are created as
 * BuildsBundleImpl entities, and field values go through the "Build" association.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.Entity;

/**
 * Single-valued custom field type whose value is a build ("Fixed in build"), key "CUSTOM_BUILD".
 * The build keywords themselves come from its own installer, which follows the Build entities.
 */
public class SingleBuildFieldType extends SingleBundleFieldType<Entity> {
  /**
   * One installer per field type instance. It is started in the constructor, so it is already
   * listening before install runs.
   */
  private final EntityKeyWordInstaller additionalInstaller = BuildFilterCreator.createInstaller();

  public SingleBuildFieldType() {
    additionalInstaller.listen();
  }

  @Override
  public void install() {
    // The build keywords are added first and the superclass keywords after them. Swapping these
    // calls changes the order in which the two sets reach the keyword bundle.
    BuildFilterCreator.installKeyWords(additionalInstaller);
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return BuildFilterCreator.CUSTOM_BUILD_TREES;
  }

  @Override
  public String getKey() {
    return BuildFilterCreator.CUSTOM_BUILD;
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

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity entity) {
        // The outer instance is passed in so each parser field is tied to this build field type.
        return new ParserSingleBundleField<Entity>(entity, SingleBuildFieldType.this);
      }
    };
  }
}
