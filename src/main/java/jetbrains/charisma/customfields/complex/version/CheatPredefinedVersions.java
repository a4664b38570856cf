/*
 * Decides two behaviors of version fields from prototype names, compared case-insensitively by
 * prefix. showReleasedVersionsFirst holds when the field's prototype name starts with "affect".
 * shouldSetValueWhenExecutingCommand holds only when there is no command type, at most one value,
 * and a prototype name starting with "fix", so a prototype named "Fix versions" qualifies.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CheatPredefinedVersions {
  public static boolean showReleasedVersionsFirst(Entity field) {
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)).toLowerCase().startsWith("affect");
  }

  public static boolean shouldSetValueWhenExecutingCommand(CategorizedCustomField customField, Iterable<?> values, PredefinedCommandType commandType) {
    return commandType == null && Sequence.fromIterable(values).count() <= 1 && ((String) PrimitiveAssociationSemantics.get(customField.getCustomFieldPrototype(), "name", String.class, null)).toLowerCase().startsWith("fix");
  }
}
