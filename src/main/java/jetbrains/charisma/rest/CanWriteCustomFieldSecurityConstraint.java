/*
 * Enforces write access on one custom field of one issue before a REST change to it, throwing
 * ForbiddenException when the project field exists but refuses writing.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user may set the issue's field: the field prototype's write permission, checked on
 * the issue. A field the project lacks is left to the caller, which answers 404.
 */
public class CanWriteCustomFieldSecurityConstraint {
  private CanWriteCustomFieldSecurityConstraint() {
  }

  public static void check(Entity issue, String fieldName) {
    // Finds, among the fields of the issue's project, the first whose prototype has exactly this
    // name; for fieldName "Priority" this is the project's Priority field, or null if the project
    // has none.
    Entity field = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
    // A null field passes silently; only a field that was found is asked isWriteAccessible, and
    // the error message names both the field and the issue id.
    if (!(EntityOperations.equals(field, null)) && !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field))) {
      throw new ForbiddenException("You have no rights to change field [" + fieldName + "] of issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "].");
    }
  }
}
