/*
 * State custom field type, wiring search keywords and parser fields for state values. install
 * first hands the keyWordBundle's simple installer to GroupStateFilterCreator. It then registers
 * an empty wildcard prefix tree under CUSTOM_STATE, fills that tree through valueInstaller with
 * the name of each State entity, and finally runs the superclass install. valueInstaller
 * subscribes to State entity events from construction. Field prototypes become
 * ParserSingleBundleField instances, the stand-alone field is a ParserAloneStateField, and bundles
 * are StatesBundleImpl entities linked through "State".
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.ArrayList;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.BundleFieldFilterCreator;
import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The state field type (bean "stateFieldType"): a single value from a states bundle. Besides the
 * values, searches know "Resolved" and "Unresolved".
 */
public class SingleStateFieldType extends SingleBundleFieldType<Entity> {
  public static final String CUSTOM_STATE = "CUSTOM_STATE";
  /**
   * The tree keys in order: the shared empty-value tree first, then CUSTOM_STATE.
   */
  public static final Iterable<String> CUSTOM_STATE_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", CUSTOM_STATE);

  // Puts every State value's name in the CUSTOM_STATE tree, as the enum type does for its values.
  private final SpaceSeparatedInstaller<Entity> valueInstaller = new SpaceSeparatedInstaller<Entity>(CUSTOM_STATE, false) {
    protected String getOption(Entity state) {
      // The state's name is its search keyword, so two states with the same name give the same
      // option.
      return (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null);
    }

    protected BaseIssueFilterCreator<Entity> createFilter(Entity state, int matchingStart) {
      // Each matched state gets a bundle filter bound to this field type, starting at the given
      // match position.
      return new BundleFieldFilterCreator<Entity>(state, matchingStart, SingleStateFieldType.this) {};
    }

    public void listen() {
      // Listens to events of every State entity, across all bundles.
      EventsMultiplexer.getInstance().addListener("State", this);
    }
  };

  public SingleStateFieldType() {
    // Subscribing here means the installer follows State changes for the whole life of the field
    // type.
    valueInstaller.listen();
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
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(CUSTOM_STATE, new WildcardPrefixCollection<>(new PrefixTree<>()), KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);
    // All State entities, from every states bundle, are installed, not only those of one field.
    valueInstaller.install(QueryOperations.queryGetAll("State"));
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
    // The field's values are linked through the "State" association.
    registerAssociation(prototype, "State");
  }
}
