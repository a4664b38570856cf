/*
 * Defines the owned-field custom field type: its key, its editor tab name, the "OwnedField"
 * association name, and how its bundles are created. It extends the base type's query keyword
 * setup with a second installer built by OwnedFieldFilterCreator. That installer starts listening
 * in the constructor, and its keywords are installed before the base keywords.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class SingleOwnedFieldType extends SingleBundleFieldType {

  /**
   * Holds the second keyword installer, which is created and set listening once per instance.
   */
  private EntityKeyWordInstaller additionalInstaller;

  public SingleOwnedFieldType() {
    additionalInstaller = OwnedFieldFilterCreator.createInstaller();
    additionalInstaller.listen();
  }


  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // Each entity the parser meets becomes a ParserSingleBundleField bound to this field type.
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this){
      @Override
      protected ParserSingleBundleField toField(Entity entity) {
        return new ParserSingleBundleField<>(entity, SingleOwnedFieldType.this);
      }
    };
  }

  @Override
  public void install() {
    // The owned-field keywords go in before the base class installs its own.
    OwnedFieldFilterCreator.installKeyWords(additionalInstaller);
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return OwnedFieldFilterCreator.CUSTOM_OWNED_FIELD_TREES;
  }


  @Override
  public String getKey() {
    return "CUSTOM_OWNED_FIELD";
  }

  @Override
  public String getEditorTabName() {
    return "Owned Fields";
  }

  @Override
  public Entity createBundle(String name) {
    // Gives the same result as the creator function in the bundle-selection container: a new
    // bundle built from the name.
    return OwnedFieldBundleImpl.constructor(name);
  }

  @Override
  public void registerAssociation(Entity prototype) {
    registerAssociation(prototype, "OwnedField");
  }

}
