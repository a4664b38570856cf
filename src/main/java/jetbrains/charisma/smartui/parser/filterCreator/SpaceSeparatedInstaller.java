/*
 * Derives an entity's keys by splitting its option text into word and integer pairs, starting from
 * offset 0.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public abstract class SpaceSeparatedInstaller<T extends Entity> extends OptionKeyInstaller<T> {
  public SpaceSeparatedInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(T t) {
    return splitWords(getOption(t), 0);
  }
}
