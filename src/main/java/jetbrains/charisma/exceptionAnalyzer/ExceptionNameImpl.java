/*
 * Creates "ExceptionName" entities that hold a string "name" property. run registers this object
 * under the type name, and the static constructor fetches it through DnqUtils and delegates to
 * _constructor, which creates the entity and then sets its name.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExceptionNameImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ExceptionName";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String name, final String _entityType_) {
    Entity instance = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(instance, "name", name, String.class);

    return instance;
  }

  /**
   * Depends on run having registered the instance for "ExceptionName" before any call.
   */
  public static Entity constructor(final String name) {
    return ((ExceptionNameImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

}
