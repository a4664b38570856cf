package jetbrains.charisma.smartui.persistent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.main.CurrentUserResidence;

/**
 * Where a query is parsed or a command applied: the current project (may be null), the issues a
 * command works on, the saved searches being expanded (to stop a search that includes itself) and
 * what the parser is doing at the moment.
 */
public class Context {
  private Entity project;
  private Iterable<Entity> selectedIssues;
  private Context.Activity currentActivity;
  private final List<Entity> enclosingSavedSearches = new ArrayList<Entity>();

  public Context() {
  }

  public Context(Entity project) {
    this.project = project;
  }

  public Entity getProject() {
    return project;
  }

  public void setProject(Entity project) {
    this.project = project;
  }

  public Iterable<Entity> getSelectedIssues() {
    return (selectedIssues == null ? new ArrayList<Entity>() : selectedIssues);
  }

  public void setSelectedIssues(Iterable<Entity> selectedIssues) {
    this.selectedIssues = selectedIssues;
  }

  public Context.Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Context.Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  /**
   * The projects of the selected issues; the context project when no issue is selected.
   */
  public Set<Entity> getSelectedProjects() {
    Set<Entity> projects = new LinkedHashSet<Entity>();
    for (Entity issue : getSelectedIssues()) {
      Entity issueProject = AssociationSemantics.getToOne(issue, "project");
      if (issueProject != null) {
        projects.add(issueProject);
      }
    }
    if (projects.isEmpty() && project != null) {
      projects.add(project);
    }
    return projects;
  }

  public boolean allSelectedIssues(_FunctionTypes._return_P1_E0<Boolean, Entity> condition) {
    for (Entity issue : getSelectedIssues()) {
      if (!(Boolean.TRUE.equals(condition.invoke(issue)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The current user may do operation on every selected issue.
   */
  public boolean isSelectedIssuesAccessible(final Entity operation) {
    return allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity issue) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue);
      }
    });
  }

  public boolean selectedIssuesContainTag(Entity tag) {
    for (Entity issue : getSelectedIssues()) {
      if (QueryOperations.contains(AssociationSemantics.getToMany(issue, "tags"), tag)) {
        return true;
      }
    }
    return false;
  }

  public boolean canTagUntagSelectedIssues(final Entity tag) {
    return allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity issue) {
        return IssueTagImpl.canTagUntagIssue(issue, tag, CurrentUserResidence.getResident());
      }
    });
  }

  /**
   * A group may be chosen for visibility when the current user can read it.
   */
  public boolean isVisibleGroup(Entity group) {
    return group != null && ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).isAccessible(OperationImpl.READ.get(), group);
  }

  public boolean isEncloseBySavedSearch(Entity savedSearch) {
    for (Entity enclosing : enclosingSavedSearches) {
      if (EntityOperations.equals(enclosing, savedSearch)) {
        return true;
      }
    }
    return false;
  }

  public void pushEnclosingSavedSearch(Entity savedSearch) {
    enclosingSavedSearches.add(savedSearch);
  }

  public void popEnclosingSavedSearch(Entity savedSearch) {
    for (int i = enclosingSavedSearches.size() - 1; i >= 0; i--) {
      if (EntityOperations.equals(enclosingSavedSearches.get(i), savedSearch)) {
        enclosingSavedSearches.remove(i);
        return;
      }
    }
  }

  /**
   * "issue X-1" for one issue, "2 issues" for more; with withProject, "in project P" is added when
   * they all belong to the context project.
   */
  public String getSelectedIssuesDescription(boolean withProject) {
    int count = QueryOperations.getSize(getSelectedIssues());
    String description;
    if (count == 1) {
      Entity issue = QueryOperations.getFirst(getSelectedIssues());
      description = "issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    } else {
      description = count + " issues";
    }
    if (withProject && project != null) {
      description += " in project " + PrimitiveAssociationSemantics.get(project, "name", String.class, null);
    }
    return description;
  }

  /**
   * Users a user field of the prototype accepts in the projects: in every one of them when
   * inAllProjects, else in any.
   */
  public Set<Entity> getUsers(Entity prototype, Set<Entity> projects, boolean inAllProjects) {
    Set<Entity> result = null;
    for (Entity p : projects) {
      Entity pcf = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(p, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
      Set<Entity> users = new HashSet<Entity>();
      Entity bundle = pcf == null ? null : AssociationSemantics.getToOne(pcf, "bundle");
      if (bundle != null) {
        for (Entity u : ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle)) {
          users.add(u);
        }
      }
      if (result == null) {
        result = users;
      } else if (inAllProjects) {
        result.retainAll(users);
      } else {
        result.addAll(users);
      }
    }
    return result == null ? new HashSet<Entity>() : result;
  }

  public static enum Activity {
    PARSING_QUERY,
    SUGGESTING_QUERY,
    PARSING_COMMAND,
    SUGGESTING_COMMAND
  }
}
