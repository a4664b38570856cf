package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

/**
 * The "me" value of user fields ("reported by: me", "Assignee: me"): the user the search runs for,
 * which is the logged-in user on a page.
 */
public class MyFilterCreator extends UserFilterCreator {
  public static final String ME = "me";

  public MyFilterCreator() {
    super();
  }

  /**
   * The logged-in user.
   */
  @Override
  public Entity getFilterValue() {
    return CurrentUserResidence.getResident();
  }

  @Override
  public String getName() {
    return ME;
  }

  @Override
  public String getDescription() {
    return "current user";
  }

  @Override
  public String getDisplayName(BaseField filterGroup) {
    return ME;
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    return UserFilterCreator.filter(filterGroup, me);
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    return UserFilterCreator.matchesIssue(filterGroup, it, me);
  }

  /**
   * Every project with a field of this prototype: "me" is a value of each user field, whoever searches.
   */
  @Override
  public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
    return QueryOperations.selectDistinct(QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("prototype", customFieldPrototype)), "project");
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    installer.add(UserFilterCreator.USER, ME, new MyFilterCreator(), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    return findKeyWord(keyWordBundle, MyFilterCreator.class, ME, UserFilterCreator.USER, CurrentUserResidence.getResident());
  }
}
