/*
 * Makes a project usable as a query value. Each creator holds one project and is keyed either by
 * the project's full name or by its short name. It answers only for the PROJECT predefined field,
 * finding or testing issues through their "project" link. installKeyWords registers both key sets
 * for all existing projects. findKeyWord finds a project's creator by full name first and by short
 * name second.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A project value, found by the project's name or by its short name.
 */
public class ProjectFilterCreator extends BaseIssueFilterCreator<Entity> implements PredefinedFieldValue {
  /**
   * This selects which project property gives the value's text: the short name when true, the full
   * name otherwise.
   */
  private final boolean shortName;

  public ProjectFilterCreator(Entity project, int matchingStart, boolean shortName) {
    // The starting name comes from the selected property and is null when that property is unset.
    super(project, (String) PrimitiveAssociationSemantics.get(project, (shortName ? "shortName" : "name"), String.class, null), "project", matchingStart);
    this.shortName = shortName;
  }

  public boolean isShortName() {
    return shortName;
  }

  @Override
  public String getName() {
    // Read from the project each time, so a renamed project shows its new name.
    String current = (String) PrimitiveAssociationSemantics.get(getFilterValue(), (shortName ? "shortName" : "name"), String.class, null);
    // If the property now reads null, the name captured at construction is shown instead.
    return (current != null ? current : name);
  }

  @Override
  public String getDescription() {
    // A short-name value is described by the project's full name. A full-name value is described
    // only by the word "project".
    return (shortName ? (String) PrimitiveAssociationSemantics.get(getFilterValue(), "name", String.class, null) : "project");
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return PredefinedField.PROJECT;
  }

  @Override
  public Entity getMatchingProject() {
    return getFilterValue();
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return PredefinedField.PROJECT.equals(field);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
    // Any field other than PROJECT gets null, meaning the value does not apply. For PROJECT, the
    // query returns every Issue whose project link equals this project.
    return (PredefinedField.PROJECT.equals(field) ? QueryOperations.query(null, "Issue", new LinkEqual("project", getFilterValue())) : null);
  }

  @Override
  public Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me) {
    // The same null rule applies here. For PROJECT, the issue's to-one project is compared with
    // this project.
    return (PredefinedField.PROJECT.equals(field) ? EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), getFilterValue()) : null);
  }

  public static void installKeyWords() {
    Iterable<Entity> projects = QueryOperations.queryGetAll("Project");
    ProjectNameKeyWordInstaller byName = new ProjectNameKeyWordInstaller();
    // Each installer registers keys for the projects present now before it starts listening. The
    // two separate installers keep name keys and short-name keys independent.
    byName.install(projects);
    byName.listen();
    ProjectShortNameKeyWordInstaller byShortName = new ProjectShortNameKeyWordInstaller();
    byShortName.install(projects);
    byShortName.listen();
  }

  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, Entity project) {
    // The full name is tried first. The short-name lookup runs only when nothing was found by
    // name. Both lookups search the "PROJECT" tree for this exact project.
    IFilterField found = findKeyWord(keyWordBundle, ProjectFilterCreator.class, (String) PrimitiveAssociationSemantics.get(project, "name", String.class, null), "PROJECT", project);
    if (found == null) {
      found = findKeyWord(keyWordBundle, ProjectFilterCreator.class, (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), "PROJECT", project);
    }
    return found;
  }
}
