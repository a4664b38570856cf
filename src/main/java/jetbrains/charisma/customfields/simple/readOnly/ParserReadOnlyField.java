/*
 * Parser keyword for the read-only field, registered with the presentation and visibility alias
 * flags and offering an empty sequence of tree keys.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import java.util.Collections;

import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ParserReadOnlyField extends CategorizedCustomField {
  public ParserReadOnlyField(Entity cfPrototype) {
    super(cfPrototype, AliasFlag.PRESENTATION, AliasFlag.VISIBILITY);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return Sequence.fromIterable(Collections.<String>emptyList());
  }
}
