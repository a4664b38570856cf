/*
 * A placeholder filter value that accepts every issue. Under the CUSTOM field it returns all
 * issues and matches any issue; under any other field it returns null. It adds nothing to the
 * legacy properties filter and has no filter value. Its keyword is registered under the CUSTOM
 * tree key as "issue", and the value it resolves to is named "issues".
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.Objects;

import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class DoNothingFilterCreator implements IssueFilterField<Object>, PredefinedFieldValue {
  private String name;
  private String description;

  public DoNothingFilterCreator(String name) {
    // The one-argument form also uses the name as the description shown in suggestions.
    this(name, name);
  }

  public DoNothingFilterCreator(String name, String description) {
    this.name = name;
    this.description = description;
  }

  @Override
  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    return new Suggestion(name, description, completionStart, completionEnd, 0, matching.length(), SuggestionType.CATEGORY_VALUE);
  }

  @Override
  public boolean matchesContext(Context context) {
    // This value is valid in every context, so it is always eligible to be offered.
    return true;
  }

  /**
   * Left empty on purpose: this value adds no restriction to the legacy properties filter.
   */
  @Override
  public void addToIssuesPropertiesFilter(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<Object>> keyWordProviderNode, IssuePropertiesFilter f) {
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return PredefinedField.CUSTOM;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return Objects.equals(field, PredefinedField.CUSTOM);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // Returns all issues for CUSTOM and null for any other field, matching acceptsPredefinedField.
    return Objects.equals(filterGroup, PredefinedField.CUSTOM) ?
        QueryOperations.queryGetAll("Issue") :
        null;
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    return Objects.equals(filterGroup, PredefinedField.CUSTOM) ?
        true :
        null;
  }

  @Override
  public Object getFilterValue() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    // Registers "issue" under the CUSTOM tree key; the value it points to is displayed as
    // "issues".
    installer.add("CUSTOM", "issue", new DoNothingFilterCreator("issues"), true);
  }
}
