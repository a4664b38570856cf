/*
 * Persistent class for RefactoringDescriptor entities, which carry only a uid string. run
 * registers this instance under the entity type name. The package-private static constructor looks
 * that instance up and calls _constructor, which creates the entity and sets its uid. Only code in
 * the same package can create these entities.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringDescriptorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RefactoringDescriptor";

  public RefactoringDescriptorImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String uid, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      PrimitiveAssociationSemantics.<String>set(entity, "uid", uid, String.class);
    }
    return entity;
  }

  /*package*/ static Entity constructor(final String uid) {
    return ((RefactoringDescriptorImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(uid, __ENTITY_TYPE__);
  }
}
