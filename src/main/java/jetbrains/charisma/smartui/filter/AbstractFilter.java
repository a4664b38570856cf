package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A filter of the old query model: it finds the entities it stands for (before any permission
 * check) and can be printed.
 */
public abstract class AbstractFilter<T> {
  protected AbstractFilter() {
  }

  public abstract Iterable<T> getUnsecured(Context context, Entity me);

  public boolean containsUnsecured(T item, Context context, Entity me) {
    Iterable<T> found = getUnsecured(context, me);
    return found != null && QueryOperations.contains((Iterable<Entity>) found, (Entity) item);
  }

  /**
   * Visits this filter and the filters it is made of.
   */
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<T>> visitor) {
    visitor.invoke(this);
  }

  public boolean isEmpty() {
    return false;
  }

  public abstract void append(StringBuilder builder);

  public String toString() {
    StringBuilder builder = new StringBuilder();
    append(builder);
    return builder.toString();
  }
}
