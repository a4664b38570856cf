/*
 * Creates "StackTraceElement" entities. run registers this object under the type name, and the
 * static constructor fetches it through DnqUtils and delegates to _constructor, which creates the
 * entity.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StackTraceElementImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "StackTraceElement";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Only a bare entity is created; methodName and lineNumber are not written to it here.
   */
  protected Entity _constructor(final String methodName, int lineNumber, final String _entityType_) {
    Entity instance = super._constructor(_entityType_);

    return instance;
  }

  public static Entity constructor(final String methodName, int lineNumber) {
    return ((StackTraceElementImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(methodName, lineNumber, __ENTITY_TYPE__);
  }

}
