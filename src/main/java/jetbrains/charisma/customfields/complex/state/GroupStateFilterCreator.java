/*
 * Defines the Resolved and Unresolved group keywords for a state custom field in issue search
 * queries. installKeyWords registers an empty prefix tree under CUSTOM_STATE_GROUP in the
 * keyWordBundle bean, then adds one creator per keyword; each creator keeps the field type it came
 * from and whether it stands for the unresolved group.
 */
package jetbrains.charisma.customfields.complex.state;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class GroupStateFilterCreator extends BaseIssueFilterCreator {
  public static final String RESOLVED = "Resolved";
  public static final String UNRESOLVED = "Unresolved";
  public static final String CUSTOM_STATE_GROUP = "CUSTOM_STATE_GROUP";
  private final SingleStateFieldType stateFieldType;
  private final boolean unresolved;

  public GroupStateFilterCreator(SingleStateFieldType stateFieldType, boolean unresolved) {
    super(null, unresolved ? UNRESOLVED : RESOLVED, "State", 0);
    this.stateFieldType = stateFieldType;
    this.unresolved = unresolved;
  }

  /**
   * Delegates to the field type, which gives the standalone field that these group keywords filter
   * on.
   */
  public BaseField getAloneFilterGroup() {
    return stateFieldType.getAloneCustomField();
  }

  public boolean isUnresolved() {
    return unresolved;
  }

  public static void installKeyWords(SingleStateFieldType stateFieldType, KeyWordInstaller installer) {
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(CUSTOM_STATE_GROUP, new PrefixTree<>(),
        KeyWordBundle.TreeKeyLocation.FIRST, KeyWordBundle.TreeKeyLocation.FIRST, null);
    // The Resolved keyword gets unresolved false and the Unresolved keyword gets unresolved true.
    installer.add(CUSTOM_STATE_GROUP, RESOLVED, new GroupStateFilterCreator(stateFieldType, false), false);
    installer.add(CUSTOM_STATE_GROUP, UNRESOLVED, new GroupStateFilterCreator(stateFieldType, true), false);
  }
}
