/*
 * Wraps one issue and version field like its base class, but takes the field's possible values
 * from VersionsUtil for the inherited field.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.exodus.database.Entity;

public class MultiVersionFieldWrapper extends MultiBundleFieldWrapper {

  public MultiVersionFieldWrapper(Entity issue, Entity bpcf) {
    super(issue, bpcf);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    return VersionsUtil.getPossibleValuesForVersionField(field);
  }

}
