/*
 * Turns a typed number into a command-parser keyword and into a command that sets an integer
 * custom field on the issues. installKeyWords registers the "INTEGERS" prefix tree in the
 * KeyWordBundle; that tree creates one instance per parsed number, each carrying the description
 * "integer value". As a command executor factory, an instance first checks that the field is
 * attached to every selected project and that the selected issues allow the field's write
 * operation. It then creates an executor that writes its number into that field on each issue. A
 * comparator orders the instances by number.
 */
package jetbrains.charisma.customfields.simple.integer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Comparator;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.IntegerPrefixIterable;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IntegerFieldFilterCreator extends BaseIssueFilterCreator<Integer> implements ICommandExecutorFactory {
  public static final String INTEGERS = "INTEGERS";

  /**
   * Lists two tree keys: "EMPTY_CUSTOM_FIELD" and the integer tree.
   */
  public static final Iterable<String> INTEGERS_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", IntegerFieldFilterCreator.INTEGERS);
  private static final String DESCRIPTION = "integer value";

  private IntegerFieldFilterCreator(int value, String presentation) {
    // The number serves as the filter value and, through String.valueOf, as the text passed
    // second; for example, 42 gives 42 and "42".
    super(value, String.valueOf(value), presentation, 0);
  }

  @Override
  public BaseField getAloneFilterGroup() {
    // Resolves the field type from the "integerFieldType" bean and returns its alone custom field
    // as the filter group.
    return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getAloneCustomField();
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    if (!(category instanceof CategorizedCustomField)) {
      return false;
    }
    CategorizedCustomField field = (CategorizedCustomField) category;
    Entity fieldPrototype = field.getCustomFieldPrototype();
    Iterable<Entity> valueUsedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjects(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // exclude(selected, used) keeps the selected projects that do not use the field; for example,
    // selected {A, B} with the field used only in {A} leaves {B}, which is not empty, so the
    // method returns false.
    if (!(QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, valueUsedInProjects)))) {
      return false;
    }

    // The required operation is the prototype's writePermission followed by its operation; the
    // selected issues must all be accessible under it.
    if (!(ctx.isSelectedIssuesAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(field.getCustomFieldPrototype(), "writePermission"), "operation")))) {
      return false;
    }
    return true;
  }

  /**
   * Returns null for a null category; any other category is cast to CategorizedCustomField without
   * a check.
   */
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    if (category == null) {
      return null;
    }

    final CategorizedCustomField cf = (CategorizedCustomField) category;
    // The number is captured once, so every issue the executor touches gets the same value.
    final Integer value = this.getFilterValue();

    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return IntegerFieldFilterCreator.this.getName();
      }

      @Override
      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext $ctx) {
            $ctx.appendIndent();
            $ctx.append("Set ");
            // Produces HTML such as "Set Estimate to <b>42</b>", with both the field presentation
            // and the number escaped.
            $ctx.append(HtmlStringUtil.html(cf.getPresentation()));
            $ctx.append(" to <b>");
            $ctx.append(HtmlStringUtil.html(value));
            $ctx.append("</b>");
            $ctx.appendNewLine();
          }
        }, false);
      }

      public void execute(Entity issue) {
        Entity prototype = cf.getCustomFieldPrototype();
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
      }

      @Override
      public BaseField getCategory() {
        return cf;
      }
    };
  }

  public static void installKeyWords() {
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(INTEGERS, new IntegerPrefixIterable<IntegerFieldFilterCreator>() {
      public IntegerFieldFilterCreator getValue(int number) {
        return new IntegerFieldFilterCreator(number, DESCRIPTION);
      }
    }, KeyWordBundle.TreeKeyLocation.NONE, KeyWordBundle.TreeKeyLocation.NONE, createComparator());
  }

  private static Comparator createComparator() {
    return new Comparator() {
      public int compare(Object a, Object b) {
        // The same instance compares equal at once; two creators compare by filter value, for
        // example 3 before 10, and any other pair counts as equal.
        if (a == b) {
          return 0;
        }
        if (a instanceof IntegerFieldFilterCreator && b instanceof IntegerFieldFilterCreator) {
          Integer aValue = ((IntegerFieldFilterCreator) a).getFilterValue();
          Integer bValue = ((IntegerFieldFilterCreator) b).getFilterValue();
          return (aValue).compareTo(bValue);
        }
        return 0;
      }
    };
  }
}
