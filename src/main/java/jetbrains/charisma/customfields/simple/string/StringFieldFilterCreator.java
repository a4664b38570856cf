/*
 * Represents any string typed into a query or command as a parser value, and also acts as a
 * factory for the command that writes that string into a string custom field. installKeyWords
 * registers a prefix tree under STRINGS that turns non-blank input into a new instance holding
 * that input. ParserStringField reads the input back through getFilterValue when filtering.
 * canCreateExecutor allows the command only when the project scope and write permission fit, and
 * create builds an executor that shows "Set <field> to <value>" and stores the value through the
 * field prototype.
 */
package jetbrains.charisma.customfields.simple.string;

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
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StringFieldFilterCreator extends BaseIssueFilterCreator<String> implements ICommandExecutorFactory {
  public static final String STRINGS = "STRINGS";
  /**
   * These are the keyword trees that string fields accept: the empty-field tree and the free-text
   * tree registered by installKeyWords.
   */
  public static final Iterable<String> STRINGS_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", STRINGS});
  private static final String DESCRIPTION = "string value";

  /**
   * The constructor is private, so instances come only from the prefix tree in installKeyWords.
   * The input string is passed as both of the first two arguments.
   */
  private StringFieldFilterCreator(String value, String description) {
    super(value, value, description, 0);
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return null;
  }

  @Override
  public boolean canCreateExecutor(final ICommandList commandList, final PredefinedCommandType commandType, final BaseField category, final Context ctx) {
    // Only custom fields can receive a string value.
    if (!(category instanceof CategorizedCustomField)) {
      return false;
    }

    CategorizedCustomField field = (CategorizedCustomField) category;
    Entity fieldPrototype = field.getCustomFieldPrototype();
    Iterable<Entity> valueUsedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjects(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // If any selected project does not use this field, the exclusion is non-empty and the command
    // is refused.
    if (!QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, valueUsedInProjects))) {
      return false;
    }

    // Each selected issue must allow the operation that the field's write permission refers to.
    if (!ctx.isSelectedIssuesAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(field.getCustomFieldPrototype(), "writePermission"), "operation"))) {
      return false;
    }

    return true;
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, final BaseField category, Context ctx) {
    // A null category gives no executor. Any other category is cast without a check, which relies
    // on canCreateExecutor having accepted it.
    if (category == null) {
      return null;
    }

    final CategorizedCustomField cf = (CategorizedCustomField) category;
    // The value is captured once, so every issue the executor runs on receives the same string.
    final String value = getFilterValue();
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return value;
      }

      @Override
      public String getPresentation() {
        // Both the field name and the value are HTML-escaped before the value is wrapped in bold,
        // so typed markup is shown as text.
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Set ");
            builderContext.append(HtmlStringUtil.html(cf.getPresentation()));
            builderContext.append(" to <b>");
            builderContext.append(HtmlStringUtil.html(value));
            builderContext.append("</b>");
            builderContext.appendNewLine();
          }
        }, false);
      }

      @Override
      public void execute(Entity issue) {
        // The value is written through the prototype's own setValue, one issue per call.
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
    ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).putTree(STRINGS, new StringPrefixIterable<StringFieldFilterCreator>() {
      @Override
      protected StringFieldFilterCreator getValue(IPredicate<StringFieldFilterCreator> predicate, String s) {
        // Blank or whitespace-only input produces no suggestion.
        if (StringUtils.isBlank(s)) {
          return null;
        }
        StringFieldFilterCreator sfc = new StringFieldFilterCreator(s, DESCRIPTION);
        // A creator that the caller's predicate rejects is dropped, and a null predicate accepts
        // everything.
        if (predicate != null && !predicate.matches(sfc)) {
          return null;
        }
        return sfc; // the given string itself is used as the value
      }
    }, KeyWordBundle.TreeKeyLocation.NONE, KeyWordBundle.TreeKeyLocation.NONE, createComparator());
  }

  private static Comparator createComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Tree entries are ordered by their string, ignoring case, so "abc" and "ABC" compare as
        // equal.
        if (o1 == o2) return 0;
        if (o1 instanceof StringFieldFilterCreator && o2 instanceof StringFieldFilterCreator) {
          String string1 = ((StringFieldFilterCreator) o1).getFilterValue();
          String string2 = ((StringFieldFilterCreator) o2).getFilterValue();
          return string1.compareToIgnoreCase(string2);
        }
        // A pair that is not two string creators is treated as equal, which leaves its order
        // unchanged.
        return 0; // just in case
      }
    };
  }
}
