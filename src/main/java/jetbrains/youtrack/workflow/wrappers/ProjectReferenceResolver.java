/*
 * Resolves a project reference whose value is a project name. It tries ProjectImpl.findProject
 * first and otherwise falls back to the first Project entity whose name property equals the value.
 * A null reference resolves to null.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ProjectReferenceResolver implements EnumReferenceResolver<Entity> {
  public String getTypeName() {
    return "Project";
  }

  public Entity resolve(EnumReference enumReference) {
    if (enumReference == null) {
      return null;
    }
    String name = enumReference.getValue();

    Entity project = ProjectImpl.findProject(name);
    // The null comparison goes through EntityOperations.equals as the not-found test that triggers
    // the query fallback.
    if (EntityOperations.equals(project, null)) {
      project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", name)));
    }
    return project;
  }

}
