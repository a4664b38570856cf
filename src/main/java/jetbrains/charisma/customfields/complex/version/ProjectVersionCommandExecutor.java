/*
 * Applies a parsed version command to one issue's version custom field and describes that command
 * for display. The values and the filter creator come from the base class. For multi-value fields,
 * execute reads the field's current value through the prototype's persistent class, then replaces
 * it, adds to it or removes from it and writes it back; for single-value fields it sets or clears
 * the value. isSet decides when a value is replaced rather than added.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.BaseComplexFilterCreator;
import jetbrains.charisma.customfields.complex.common.ComplexCommandExecutor;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ProjectVersionCommandExecutor extends ComplexCommandExecutor<Entity> {

  public ProjectVersionCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType, Entity value, BaseComplexFilterCreator<Entity> filterCreator) {
    super(field, commandType, value, filterCreator);
  }

  private boolean isSet() {
    // Replacement needs three things: no explicit command, at most one value, and a field name
    // that starts with fix in any case. For example, naming one version for a multi-value field
    // called Fix versions, with no add or remove, replaces the whole set; naming two versions adds
    // them instead.
    return commandType == null && QueryOperations.getSize(values) <= 1 && PrimitiveAssociationSemantics.<String>get(field.getCustomFieldPrototype(), "name", String.class, null).toLowerCase().startsWith("fix");
  }

  @Override
  public void execute(Entity issue) {
    Entity prototype = field.getCustomFieldPrototype();
    // A single-value field takes the first command value on add and is cleared to null otherwise.
    if (field.isMultivalue()) {
      // Copies the issue's current versions into a new HashSet, so the additions and removals
      // below change the copy before setValue writes it back.
      Set<Entity> values = SetSequence.fromSetWithValues(new HashSet<Entity>(), (Iterable<Entity>) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype));
      if (isSet()) {
        // Uses the command's own collection as the new value, not a copy of it.
        values = this.values;
      } else if (isAdd()) {
        SetSequence.fromSet(values).addSequence(SetSequence.fromSet(this.values));
      } else {
        // Any command that is neither a set nor an add removes the given versions.
        SetSequence.fromSet(values).removeSequence(SetSequence.fromSet(this.values));
      }
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, values, prototype);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, (isAdd() ? QueryOperations.getFirst(this.values) : DnqUtils.<Entity>cast(null, "ProjectVersion")), prototype);
    }
  }

  public String getPresentation() {
    String action;
    // Single-value fields and replacing commands show Set. Otherwise the display uses the command
    // name, or add when no command was typed, capitalized: add becomes Add.
    if (!(field.isMultivalue()) || isSet()) {
      action = "Set";
    } else {
      action = (commandType == null ? PredefinedCommandType.add.getName() : commandType.getName());
      action = StringUtils.capitalize(action);
    }
    return getPresentation(action, field.getPresentation(), getDebugDescription());
  }
}
