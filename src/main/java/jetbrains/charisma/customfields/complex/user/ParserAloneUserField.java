package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The user value of any user custom field, searched without naming the field ("jdoe" or "me"
 * matches issues where some user field the searcher may read holds that user).
 */
public class ParserAloneUserField extends AloneCustomField<Entity> {
  private final CustomFieldType customFieldType;

  public ParserAloneUserField(CustomFieldType customFieldType) {
    super(UserFilterCreator.USER, UserFilterCreator.USER_TREES);
    this.customFieldType = customFieldType;
  }

  @Override
  protected BaseIssueFilterCreator<Entity> as(IFilterField value) {
    return value instanceof UserFilterCreator ? (UserFilterCreator) value : null;
  }

  /**
   * Every project's user field, for a user value; null for other values.
   */
  @Override
  protected Iterable<Entity> getProjectCustomFields(IFilterField value) {
    return as(value) != null ? QueryOperations.queryGetAll("UserProjectCustomField") : null;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return customFieldType;
  }
}
