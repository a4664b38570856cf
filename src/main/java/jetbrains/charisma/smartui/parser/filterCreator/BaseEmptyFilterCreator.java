/*
 * Base for creators that carry no filter value (null) and match from offset zero.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

public abstract class BaseEmptyFilterCreator<T> extends BaseIssueFilterCreator<T> {

  public BaseEmptyFilterCreator(String keyword, String description) {
    super(null, keyword, description, 0);
  }

}
