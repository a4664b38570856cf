package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;

/**
 * Category node for a predefined field, under one of its aliases.
 */
public class PredefinedFieldNode extends BaseFieldNode {
  public PredefinedFieldNode(PredefinedField field, FieldAlias alias) {
    super(field, alias);
  }

  @Override
  public PredefinedField getCategory() {
    return (PredefinedField) super.getCategory();
  }

  /**
   * Every alias of every predefined field goes into the CATEGORY tree.
   */
  public static void installKeyWords(KeyWordInstaller installer) {
    for (PredefinedField field : PredefinedField.values()) {
      for (FieldAlias alias : field.getAliases()) {
        installer.add(KeyWordBundle.CATEGORY, alias.getAlias(), new PredefinedFieldNode(field, alias), false);
      }
    }
  }
}
