package jetbrains.charisma.customfields.complex.state;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The state field type (bean "stateFieldType"): a single value from a states bundle. Besides the
 * values, searches know "Resolved" and "Unresolved".
 */
public class SingleStateFieldType extends SingleBundleFieldType<Entity> {
  public static final String CUSTOM_STATE = "CUSTOM_STATE";
  public static final Iterable<String> CUSTOM_STATE_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_STATE);

  public SingleStateFieldType() {
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
      @Override
      protected ParserSingleBundleField toField(Entity entity) {
        return new ParserSingleBundleField<Entity>(entity, SingleStateFieldType.this);
      }
    };
  }

  @Override
  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneStateField(this);
  }

  @Override
  public void install() {
    GroupStateFilterCreator.installKeyWords(this, ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).simpleInstaller);
    super.install();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return CUSTOM_STATE_TREES;
  }

  @Override
  public String getKey() {
    return CUSTOM_STATE;
  }

  @Override
  public String getEditorTabName() {
    return "States";
  }

  @Override
  public Entity createBundle(String name) {
    return StatesBundleImpl.constructor(name);
  }

  @Override
  public void registerAssociation(Entity prototype) {
    registerAssociation(prototype, "State");
  }
}
