/*
 * Lists the values a version custom field can take, read from the ProjectVersionsBundle linked
 * through the field's "bundle" association.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VersionsUtil {
  private VersionsUtil() {
  }

  /**
   * The order depends on CheatPredefinedVersions.showReleasedVersionsFirst: released versions come
   * first when it returns true, unreleased ones first otherwise. The same cast bundle is used both
   * to get the instance and as the argument.
   */
  public static Iterable<Entity> getPossibleValuesForVersionField(Entity customField) {
    if (CheatPredefinedVersions.showReleasedVersionsFirst(customField)) {
      return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"), "ProjectVersionsBundle")).getReleasedThenUnreleased(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"));
    } else {
      return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"), "ProjectVersionsBundle")).getUnreleasedThenReleased(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"));
    }
  }
}
