/*
 * Holds the persistence logic for "Exception" entities. run registers this object under the type
 * name, so the static constructor can fetch it through DnqUtils and delegate to _constructor,
 * which creates a bare entity. destructor removes shared name entities, but only when the
 * exception being removed is their last user.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExceptionImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Exception";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Only the entity is created here; exceptionName and stackTrace are not stored by this method.
   */
  protected Entity _constructor(final String exceptionName, String[] stackTrace, final String _entityType_) {
    Entity instance = super._constructor(_entityType_);

    return instance;
  }

  public void destructor(final Entity instance) {
    // The name entity is removed only when exactly one Exception links to it, and that one is this
    // instance. If two exceptions share a name the count is 2, so the name is kept.
    if (QueryOperations.getSize(QueryOperations.query(null, "Exception", new LinkEqual("exceptionName", AssociationSemantics.getToOne(instance, "exceptionName")))) == 1) {
      EntityOperations.remove(AssociationSemantics.getToOne(instance, "exceptionName"));
    }
    // Each stack element's MethodName gets the same last-user check, counted over all
    // StackTraceElement entities.
    for (Entity stackTraceElement : new StaticTypedIterableDecorator("StackTraceElement", (Iterable<Entity>) AssociationSemantics.getToMany(instance, "stackTraceElements"))) {
      if (QueryOperations.getSize(QueryOperations.query(null, "StackTraceElement", new LinkEqual("methodName", AssociationSemantics.getToOne(stackTraceElement, "methodName")))) == 1) {
        EntityOperations.remove(AssociationSemantics.getToOne(stackTraceElement, "methodName"));
      }
    }

    // The base destructor runs last, after the links it would discard have been read.
    super.destructor(instance);
  }

  /**
   * run must have registered the instance first, otherwise this lookup has nothing to return.
   */
  public static Entity constructor(final String exceptionName, final String[] stackTrace) {
    return ((ExceptionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(exceptionName, stackTrace, __ENTITY_TYPE__);
  }

}
