/*
 * Defines the enumeration custom field type on top of the single-bundle field type. It supplies
 * the key "CUSTOM_ENUM" and the editor tab "Enumerations", creates bundles through
 * EnumFieldsBundleImpl.constructor, and registers prototypes under "EnumField". Alongside the
 * inherited keyword installer, it keeps an extra installer from EnumFieldFilterCreator that starts
 * listening when the type is constructed.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class SingleEnumFieldType extends SingleBundleFieldType<Entity> {
  /**
   * Each instance gets its own extra installer, created before the constructor body calls listen
   * on it.
   */
  private final EntityKeyWordInstaller additionalInstaller = EnumFieldFilterCreator.createInstaller();

  public SingleEnumFieldType() {
    additionalInstaller.listen();
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // Each entity the parser matches is wrapped as a single-bundle parser field bound to this
    // type.
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity entity) {
        return new ParserSingleBundleField<Entity>(entity, SingleEnumFieldType.this);
      }
    };
  }

  @Override
  public void install() {
    // The enumeration-specific keywords are installed before the base installation runs.
    EnumFieldFilterCreator.installKeyWords(additionalInstaller);
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    // Every instance returns the same shared tree key collection from EnumFieldFilterCreator.
    return EnumFieldFilterCreator.CUSTOM_ENUM_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_ENUM";
  }

  @Override
  public String getEditorTabName() {
    return "Enumerations";
  }

  @Override
  public Entity createBundle(String name) {
    return EnumFieldsBundleImpl.constructor(name);
  }

  @Override
  public void registerAssociation(Entity prototype) {
    registerAssociation(prototype, "EnumField");
  }
}
