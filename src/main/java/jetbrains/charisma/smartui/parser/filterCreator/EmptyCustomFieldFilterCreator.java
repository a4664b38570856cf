/*
 * A filter value meaning that a project custom field has no value, keyed by the field's null-value
 * text. It also acts as a command that clears that field on the selected issues. The held value is
 * a ProjectCustomField entity: its prototype supplies the field name and type, and its project
 * supplies the scope. canCreateExecutor allows the command only for a single matching project, a
 * matching prototype, an editor that is not overridden, and write permission. After that check,
 * create builds an executor that writes an empty value list.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EmptyCustomFieldFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  public EmptyCustomFieldFilterCreator(Entity projectCustomField, int matchingStart) {
    // The option text is the field's null-value text. The description is built from the prototype
    // name and the project short name, for example "undefined Priority in PRJ".
    super(projectCustomField,
        (String) PrimitiveAssociationSemantics.get(projectCustomField, "nullValueText", String.class, null),
        String.format("undefined %s in %s",
            (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "prototype"), "name", String.class, null),
            (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "project"), "shortName", String.class, null)
        ),
        matchingStart
    );
  }

  @Override
  public String getMultiValueDescription() {
    return "undefined value in several projects";
  }

  @Override
  public BaseField getAloneFilterGroup() {
    // The standalone field group is resolved from the prototype's type object, through its
    // persistent class instance.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getFilterValue(), "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(getFilterValue(), "prototype")).getAloneCustomField();
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField baseField, final Context ctx) {
    // Exactly one project must be selected, and it must be this field's project: getFirst takes
    // the first selected project, and skip(1) must leave nothing.
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    Entity selectedProject = QueryOperations.getFirst(selectedProjects);
    if (!(EntityOperations.equals(selectedProject, AssociationSemantics.getToOne(getFilterValue(), "project")) && QueryOperations.isEmpty(QueryOperations.skip(selectedProjects, 1)))) {
      return false;
    }
    // If the command names a categorized custom field, that field must use the same prototype as
    // this value; other field kinds skip this check.
    if (baseField instanceof CategorizedCustomField) {
      CategorizedCustomField parserCustomField = (CategorizedCustomField) baseField;
      if (!(EntityOperations.equals(parserCustomField.getCustomFieldPrototype(), AssociationSemantics.getToOne(getFilterValue(), "prototype")))) {
        return false;
      }
    }
    // For every selected issue, the customFieldEditorManager bean must report that this
    // prototype's editor is not overridden in the issue's project.
    if (!(ctx.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity issue) {
        return !(((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).isOverriden(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(EmptyCustomFieldFilterCreator.this.getFilterValue(), "prototype")));
      }
    }))) {
      return false;
    }
    // Only custom-field commands pass, and only when the selected issues allow the operation named
    // by the prototype's write permission; any other field kind gives false.
    if (baseField instanceof BaseCustomField) {
      return ctx.isSelectedIssuesAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getFilterValue(), "prototype"), "writePermission"), "operation"));
    }
    return false;
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    // The executor runs once per issue and reads its field from the enclosing value each time.
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return EmptyCustomFieldFilterCreator.this.getName();
      }

      @Override
      public String getPresentation() {
        // The field name is HTML-escaped and placed between the builder's indent and a newline,
        // giving text such as "Clear Priority value".
        return "Clear " + ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(EmptyCustomFieldFilterCreator.this.getFilterValue(), "prototype"), "name", String.class, null)));
            builderContext.appendNewLine();
          }
        }, false) + " value";
      }

      @Override
      public void execute(Entity issue) {
        // The field is cleared by setting the prototype's values on the issue to an empty list.
        Entity prototype = AssociationSemantics.getToOne(EmptyCustomFieldFilterCreator.this.getFilterValue(), "prototype");
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.emptyList()), prototype);
      }
    };
  }

  /**
   * Feeds every ProjectCustomField to the installer bean, which then adds keywords only for fields
   * that can be empty.
   */
  public static void installKeyWords() {
    ((EmptyCustomFieldKeyWordInstaller) ServiceLocator.getBean("emptyCustomFieldFilterCreatorInstaller")).install(QueryOperations.queryGetAll("ProjectCustomField"));
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, Entity field) {
    // Finds the installed value for this field by its null-value text under the EMPTY_CUSTOM_FIELD
    // key; the result may be null.
    return findKeyWord(keyWordBundle, EmptyCustomFieldFilterCreator.class, (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null), "EMPTY_CUSTOM_FIELD", field);
  }
}
