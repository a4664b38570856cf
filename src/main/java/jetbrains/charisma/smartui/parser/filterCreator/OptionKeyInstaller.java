/*
 * Specialises the entity keyword installer for entities keyed by one string. Subclasses supply the
 * option text and the creator. This class derives the single key, decides when a changed entity
 * must be re-keyed, and matches tree values back to the entity they hold. Removed values need no
 * extra work here.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

/**
 * Keys an entity by one text option (a name, a login...), whose filter is a creator holding the
 * entity.
 */
public abstract class OptionKeyInstaller<T extends Entity> extends EntityKeyWordInstaller<T, BaseIssueFilterCreator<T>> {
  public OptionKeyInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  protected abstract String getOption(T entity);

  @Override
  protected abstract BaseIssueFilterCreator<T> createFilter(T entity, int matchingStart);

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    // Each entity gets exactly one key: its option text at offset 0, e.g. option "alpha" gives the
    // key ("alpha", 0).
    return Sequence.<Tuples._2<String, Integer>>singleton(MultiTuple.<String, Integer>from(getOption(entity), 0));
  }

  @Override
  protected boolean requiresUpdate(T old, T current) {
    String o = getOption(old);
    String c = getOption(current);
    // This null-safe comparison asks for an update only when the text differs. Going from null to
    // a value counts as a change, while null to null does not.
    return (o == null ? c != null : !(o.equals(c)));
  }

  @Override
  protected IPredicate<BaseIssueFilterCreator<T>> createParamPredicate(final T entity) {
    return new IPredicate<BaseIssueFilterCreator<T>>() {
      public boolean matches(BaseIssueFilterCreator<T> value) {
        // This selects the creators that hold this very entity, compared with
        // EntityOperations.equals rather than by reference; a null tree value never matches.
        return value != null && EntityOperations.equals(value.getFilterValue(), entity);
      }
    };
  }

  @Override
  protected void processRemoved(Iterable<BaseIssueFilterCreator<T>> values) {
  }
}
