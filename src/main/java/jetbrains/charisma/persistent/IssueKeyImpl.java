/*
 * Stores an issue key entity that links a project to a per-project sequence number and renders it
 * as the project's short name, a hyphen and the number; the key is created through the static
 * constructor once run() has registered the class instance.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";

  public IssueKeyImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity project, final long numberInProject, final String _entityType_) {
    final Entity __this__ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(__this__, "project", project);
    PrimitiveAssociationSemantics.set(__this__, "numberInProject", Long.valueOf(numberInProject), Long.class);
    return __this__;
  }

  public void appendId(final StringBuilder builder, final Entity __this__) {
    // Example: short name "ABC" and number 42 append "ABC-42"; a missing short name or number is
    // appended as "null".
    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__this__, "project"), "shortName", String.class, null));
    builder.append('-');
    builder.append((Long) PrimitiveAssociationSemantics.get(__this__, "numberInProject", Long.class, null));
  }

  public static Entity constructor(final Entity project, final long numberInProject) {
    return ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, numberInProject, __ENTITY_TYPE__);
  }
}
