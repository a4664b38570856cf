/*
 * Collects one or more entity values for a categorized custom field and applies them to an issue
 * as an add or remove command. The constructor seeds the value set and addValue extends it before
 * execute runs. execute reads the field's current value through the prototype's persistent class,
 * then merges into or removes from it for multi-value fields, or sets or clears the single value.
 * getPresentation renders an HTML line from the action, the field presentation and the joined
 * value names that getDebugDescription builds through the filter creator.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ComplexCommandExecutor<T extends Entity> extends BaseCommandExecutor {
  protected CategorizedCustomField field;
  protected PredefinedCommandType commandType;
  /**
   * Insertion order is kept and duplicates collapse, so the first value given is the one a
   * single-value field receives, and names join in the order they were added.
   */
  protected Set<T> values = SetSequence.fromSet(new LinkedHashSet<T>());
  protected BaseComplexFilterCreator<T> filterCreator;

  public ComplexCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType, T value, BaseComplexFilterCreator<T> filterCreator) {
    this.field = field;
    this.commandType = commandType;
    this.filterCreator = filterCreator;
    SetSequence.fromSet(values).addElement(value);
  }

  public void addValue(T value) {
    SetSequence.fromSet(values).addElement(value);
  }

  public BaseField getCategory() {
    return field;
  }

  protected boolean isAdd() {
    // A missing command type counts as add, so only an explicit non-add type removes or clears.
    return commandType == null || commandType == PredefinedCommandType.add;
  }

  public void execute(Entity issue) {
    Entity prototype = field.getCustomFieldPrototype();
    if (field.isMultivalue()) {
      // Copies the issue's current values into a new set, so the add or remove below never changes
      // the collection returned by getValue; this local set shadows the command's own values
      // field.
      Set<T> values = SetSequence.<T>fromSetWithValues(new HashSet<T>(), (Iterable<T>) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype));
      if (isAdd()) {
        SetSequence.fromSet(values).addSequence(SetSequence.fromSet(this.values));
      } else {
        SetSequence.fromSet(values).removeSequence(SetSequence.fromSet(this.values));
      }
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, values, prototype);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, (isAdd() ? (Entity) SetSequence.fromSet(values).iterator().next() : (Entity) null), prototype);
    }
  }

  public String getPresentation() {
    String action;
    if (field.isMultivalue()) {
      // For example, a null type gives "add" and a "remove" type gives "remove", and capitalize
      // turns these into "Add" and "Remove"; single-value fields always show "Set".
      action = (commandType == null ? PredefinedCommandType.add.getName() : commandType.getName());
      action = StringUtils.capitalize(action);
    } else {
      action = "Set";
    }
    return getPresentation(action, field.getPresentation(), getDebugDescription());
  }

  /**
   * All three parts are HTML-escaped before being placed in the markup, and the value names are
   * wrapped in bold.
   */
  protected String getPresentation(final String action, final String build, final String name) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(action));
        builderContext.append(" ");
        builderContext.append(HtmlStringUtil.html(build));
        builderContext.append(" <b>");
        builderContext.append(HtmlStringUtil.html(name));
        builderContext.append("</b>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public String getDebugDescription() {
    // For example, two values named "a" and "b" join to "a b".
    return IterableUtils.join(SetSequence.fromSet(values).select(new ISelector<T, String>() {
      public String select(T it) {
        return filterCreator.getName(it);
      }
    }), " ");
  }
}
