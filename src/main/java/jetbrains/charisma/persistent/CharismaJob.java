/*
 * Base for jobs whose identity is a string built from the class name, the given id and the
 * identity hash of an entity store. isEqualTo and hashCode both use this string, so two jobs are
 * equal when all three parts match.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public abstract class CharismaJob extends Job {

  private Object id;

  public CharismaJob(@NotNull final Object id) {
    this.setId(id);
  }

  public String toString() {
    return id.toString();
  }

  public Object getId() {
    return id;
  }

  public void setId(Object id) {
    // An entity contributes its id and its own store. Anything else contributes its string form
    // and the store bean. Example: id 42 in class pkg.Job gives "pkg.Job:42@" followed by the
    // store's identity hash.
    if (id instanceof Entity) {
      Entity entity = (Entity) id;
      this.id = getClass().getName() + ':' + entity.getId().toString() + '@' + System.identityHashCode(entity.getStore());
    } else {
      this.id = getClass().getName() + ':' + id + '@' + System.identityHashCode((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    }
  }

  public boolean isEqualTo(final Job that) {
    // Expects that to be a CharismaJob; any other job type throws ClassCastException.
    return id.equals(((CharismaJob) that).id);
  }

  public int hashCode() {
    return id.hashCode();
  }
}
