/*
 * Base for filter creators whose value is an entity of a complex custom field; such a creator
 * turns a suggested value into a command executor for the selected issues. Subclasses supply the
 * display name of a value and the projects that use a value; the custom field type supplies the
 * alone-field group. canCreateExecutor and create both resolve an alone field to the one custom
 * field prototype shared by all selected projects through getCommonPrototype.
 * canCreateExecutorForPrototype then checks that prototype against overrides, value use and write
 * permission, and create either adds the value to an existing multi-value executor or builds a new
 * executor.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseComplexFilterCreator<T extends Entity> extends BaseIssueFilterCreator<T> implements ICommandExecutorFactory {

  /**
   * Set once in the constructor; getAloneFilterGroup reads its alone custom field.
   */
  private CustomFieldType customFieldType;

  protected BaseComplexFilterCreator(T filterValue, int matchingStart, CustomFieldType customFieldType) {
    super(filterValue, null, null, matchingStart);
    this.customFieldType = customFieldType;
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return customFieldType.getAloneCustomField();
  }

  public CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  @Override
  public String getName() {
    // Casts the stored filter value to T and lets the subclass name it.
    return getName((T) getFilterValue());
  }

  protected abstract String getName(T value);

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField _field, Context ctx) {
    if (_field instanceof AloneCustomField) {
      AloneCustomField field = (AloneCustomField) _field;
      Entity prototype = getCommonPrototype(field, ctx);
      return !(EntityOperations.equals(prototype, null))
        && canCreateExecutorForPrototype(ctx, prototype);
    } else if (_field instanceof CategorizedCustomField) {
      CategorizedCustomField field = (CategorizedCustomField) _field;
      return canCreateExecutorForPrototype(ctx, field.getCustomFieldPrototype());
    }
    return false;
  }

  @Override
  public Suggestion getSuggestion(@Nullable final Context context, String matching, int completionStart, int completionEnd) {
    // The matched range runs from matchingStart to matchingStart plus the length of the typed
    // text.
    Suggestion suggestion = new Suggestion(getName(), getDescription(),
        completionStart, completionEnd, matchingStart, matchingStart + matching.length(), getSuggestionType()) {
      @Override
      public String calculateCategoryName() {
        BaseField field = BaseComplexFilterCreator.this.getAloneFilterGroup();
        if (field instanceof AloneCustomField && context != null) {
          return (String) PrimitiveAssociationSemantics.get(
              BaseComplexFilterCreator.this.getCommonPrototype((AloneCustomField) field, context), "name", String.class, null);
        }
        return null;
      }
    };
    suggestion.setMultiValueDescription(getMultiValueDescription());
    return suggestion;
  }

  @Nullable
  protected Entity getCommonPrototype(@NotNull AloneCustomField field, @NotNull Context ctx) {
    final Set<Entity> selectedProjects = ctx.getSelectedProjects();
    final int selectedProjectsSize = QueryOperations.getSize(selectedProjects);
    Iterable<Entity> projectCustomFields = field.getReadPermittedProjectCustomFields(this);
    if (selectedProjectsSize == 1) {
      Entity selectedProject = QueryOperations.getFirst(selectedProjects);
      return AssociationSemantics.getToOne(QueryOperations.getFirst(
          QueryOperations.query(projectCustomFields, "ProjectCustomField", new LinkEqual("project", selectedProject))), "prototype");
    } else {
      // Maps each prototype to the set of selected projects whose field uses it. The LinkedHashMap
      // keeps the order in which prototypes first appear, and the loop below returns the first
      // prototype that covers every selected project. Example: with projects A and B selected and
      // both fields using P, the result is P; if A uses P and B uses Q, the map is P={A} and
      // Q={B}, no prototype covers both, and the result is null.
      final Map<Entity, Set<Entity>> map = new LinkedHashMap<Entity, Set<Entity>>();

      for (Entity projectCustomField : Sequence.fromIterable(projectCustomFields).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(selectedProjects, AssociationSemantics.getToOne(it, "project"));
        }
      })) {
        Set<Entity> projects = MapSequence.fromMap(map).get(AssociationSemantics.getToOne(projectCustomField, "prototype"));
        if (projects == null) {
          projects = SetSequence.fromSet(new HashSet<Entity>());
          MapSequence.fromMap(map).put(AssociationSemantics.getToOne(projectCustomField, "prototype"), projects);
        }
        SetSequence.fromSet(projects).addElement(AssociationSemantics.getToOne(projectCustomField, "project"));
      }
      for (Entity customFieldPrototype : SetSequence.fromSet(MapSequence.fromMap(map).keySet())) {
        if (SetSequence.fromSet(MapSequence.fromMap(map).get(customFieldPrototype)).containsSequence(SetSequence.fromSet(selectedProjects))) {
          return customFieldPrototype;
        }
      }
      return null;
    }
  }

  /**
   * The three checks run in order, and the first one that fails returns false.
   */
  protected boolean canCreateExecutorForPrototype(Context ctx, final Entity fieldPrototype) {
    // Fails when the custom field editor manager reports that the prototype is overridden in the
    // project of any selected issue.
    if (!ctx.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity issue) {
        return !(((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).isOverriden(AssociationSemantics.<Entity>getToOne(issue, "project"), fieldPrototype));
      }
    })) {
      return false;
    }
    Iterable<Entity> projectsUsingValueForPrototype = getProjectsUsingValue(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // Excluding the projects that use the value must leave no selected project. Example: if A and
    // B are selected and only A uses the value, B remains and the result is false.
    if (!QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, projectsUsingValueForPrototype))) {
      return false;
    }
    // The selected issues must be accessible for the operation of the prototype's write
    // permission.
    if (!ctx.isSelectedIssuesAccessible(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(fieldPrototype, "writePermission"), "operation"))) {
      return false;
    }
    return true;
  }

  public abstract Iterable<Entity> getProjectsUsingValue(Entity prototype);

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context ctx) {
    CategorizedCustomField cf = null;
    if (field instanceof AloneCustomField) {
      Entity prototype = getCommonPrototype((AloneCustomField) field, ctx);
      CustomFieldNode node = CustomFieldNode.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), prototype);
      if (node != null) {
        cf = node.getCategory();
      }
    } else if (field instanceof CategorizedCustomField) {
      cf = (CategorizedCustomField) field;
    }

    if (cf == null) {
      return null;
    }

    // An executor already registered in the command list for this field; the cast assumes it is a
    // ComplexCommandExecutor.
    ComplexCommandExecutor<T> ce = (ComplexCommandExecutor<T>) commandList.getCommandExecutor(cf);

    // For a multi-value field, the value joins the existing executor and null is returned, so one
    // executor collects all values for that field.
    if (ce != null && cf.isMultivalue()) {
      ((ComplexCommandExecutor<T>) ce).addValue((T) getFilterValue());
      return null;
    }

    // Reached when there is no existing executor or the field is single-valued.
    return createCommandExecutor(cf, commandType);
  }

  /**
   * Subclasses may override this; by default it passes the field, the command type, the filter
   * value and this creator as its executor factory.
   */
  protected ComplexCommandExecutor<T> createCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType) {
    return new ComplexCommandExecutor<T>(field, commandType, (T) getFilterValue(), this);
  }

}
