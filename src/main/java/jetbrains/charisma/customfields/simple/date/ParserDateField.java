/*
 * Implements a date-valued custom field for the search parser and command system. It accepts
 * date-period filter values and turns them into range queries on the issue property named by the
 * field prototype's id. It also checks single issues against the same periods. Two-bound range
 * searches pair the left and right periods into a RangeDatePeriod. Commands built from a period
 * set the field on an issue to that period's start. Values that are not a DatePeriodFilterCreator
 * fall through to CategorizedCustomField.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.ICommandValue;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.DatePeriodFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ParserDateField extends CategorizedCustomField {
  /**
   * Fixed tree keys returned by getTreeKeys; the same shared list is handed to every caller.
   */
  private static final Iterable<String> DATE_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", "DATE_TIME", "DATE_PERIOD"});

  public ParserDateField(Entity entity) {
    super(entity);
  }

  public Iterable<String> getTreeKeys() {
    return DATE_TREES;
  }

  /**
   * Date period values are accepted without consulting the activity or project states; everything
   * else is left to the superclass.
   */
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projectStates, IFilterField value) {
    if (value instanceof DatePeriodFilterCreator) {
      return true;
    }
    return super.acceptsFieldValue(activity, projectStates, value);
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity currentlyVisibleIssue) {
    if (filterField instanceof DatePeriodFilterCreator) {
      DatePeriodFilterCreator<? extends DatePeriod> filterCreator = (DatePeriodFilterCreator<? extends DatePeriod>) filterField;
      DatePeriod period = filterCreator.getFilterValue();
      return filter(period);
    }
    return super.filter(filterField, context, currentlyVisibleIssue);
  }

  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity currentlyVisibleIssue) {
    if (filterField instanceof DatePeriodFilterCreator) {
      DatePeriodFilterCreator<? extends DatePeriod> filterCreator = (DatePeriodFilterCreator<? extends DatePeriod>) filterField;
      DatePeriod period = filterCreator.getFilterValue();
      // The stored value is read through the dateFieldType bean, looked up on each call, and may
      // be null for an issue with the field unset; the period alone decides the match.
      Long value = ((DateFieldType) ServiceLocator.getBean("dateFieldType")).getValue(issue, getCustomFieldPrototype());
      return period.matches(value);
    }
    return super.matchesIssue(issue, filterField, context, currentlyVisibleIssue);
  }

  /**
   * Returns null, without asking the superclass, when either bound is not a date period.
   */
  public Iterable<Entity> getIssueRange(IFilterField leftBound, IFilterField rightBound, Context context, Entity currentlyVisibleIssue) {
    Tuples._2<DatePeriod, DatePeriod> range = getRange(leftBound, rightBound);
    if (range != null) {
      return filter(new RangeDatePeriod(range._0(), range._1()));
    }
    return null;
  }

  public Boolean matchesIssueRange(Entity issue, IFilterField leftBound, IFilterField rightBound, Context context, final Entity currentlyVisibleIssue) {
    Tuples._2<DatePeriod, DatePeriod> range = getRange(leftBound, rightBound);
    if (range != null) {
      RangeDatePeriod rangePeriod = new RangeDatePeriod(range._0(), range._1());
      final Long value = ((DateFieldType) ServiceLocator.getBean("dateFieldType")).getValue(issue, getCustomFieldPrototype());
      // An issue without a date yields null rather than false, the same result as unsupported
      // bounds.
      if (DateTimeOperations.compare(value, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        return rangePeriod.matches(value);
      }
    }
    return null;
  }

  /**
   * Both bounds must be date periods; otherwise null signals that no range can be built, which
   * both range methods check before use.
   */
  private Tuples._2<DatePeriod, DatePeriod> getRange(IFilterField leftBound, IFilterField rightBound) {
    if (leftBound instanceof DatePeriodFilterCreator && rightBound instanceof DatePeriodFilterCreator) {
      DatePeriodFilterCreator<? extends DatePeriod> leftCreator = (DatePeriodFilterCreator<? extends DatePeriod>) leftBound;
      DatePeriodFilterCreator<? extends DatePeriod> rightCreator = (DatePeriodFilterCreator<? extends DatePeriod>) rightBound;
      DatePeriod left = leftCreator.getFilterValue();
      DatePeriod right = rightCreator.getFilterValue();
      return MultiTuple.<DatePeriod,DatePeriod>from(left, right);
    }
    return null;
  }

  /**
   * Builds the query from the period's optional ends, so an open-ended period such as "after X"
   * adds only one constraint.
   */
  private Iterable<Entity> filter(DatePeriod period) {
    final Long to = period.getTo();
    final Long from = period.getFrom();
    // The issue property holding the date is named by the prototype's id, so the same name is used
    // for filtering and sorting.
    String propertyName = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    // Starts from all issues and narrows once per non-null bound; a period with both ends null
    // returns every issue, including those with no date set.
    Iterable<Entity> issues = QueryOperations.<Entity>queryGetAll("Issue");
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      // from is an inclusive lower bound with no upper limit in this step.
      issues = QueryOperations.<Entity>query(issues, "Issue",
        new PropertyRange(propertyName, from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)));
    }
    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      // The upper limit is previousLess(to) rather than to, treating to as an exclusive end. For
      // example, from 1000 and to 2000 keeps values from 1000 up to just below 2000.
      issues = QueryOperations.<Entity>query(issues, "Issue",
        new PropertyRange(propertyName, PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(to, Long.class)));
    }
    return issues;
  }

  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction is treated as descending.
    ascDirection = (ascDirection != null) ? ascDirection : false;
    String propertyName = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    return QueryOperations.<Entity>query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
  }

  /**
   * A date command is allowed only when the field is used in every selected project and the
   * selected issues pass the field's write-permission operation.
   */
  public boolean canCreateCommandExecutor(ICommandList commandList, PredefinedCommandType commandType, ICommandValue commandValue, Context ctx) {
    if (commandValue instanceof DatePeriodFilterCreator) {
      Entity fieldPrototype = getCustomFieldPrototype();
      Iterable<Entity> valueUsedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjects(fieldPrototype);
      Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
      // Selected projects minus the field's projects must be empty. For example, if A and B are
      // selected and the field is used only in A, then B remains and the command is refused.
      if (!(QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, valueUsedInProjects)))) {
        return false;
      }
      // Permission is the operation linked from the prototype's writePermission; this check runs
      // only after the project check passes.
      if (!(ctx.isSelectedIssuesAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getCustomFieldPrototype(), "writePermission"), "operation")))) {
        return false;
      }
      return true;
    }
    return super.canCreateCommandExecutor(commandList, commandType, commandValue, ctx);
  }

  public ICommandExecutor createCommandExecutor(ICommandList commandList, PredefinedCommandType commandType, ICommandValue commandValue, Context ctx) {
    if (commandValue instanceof DatePeriodFilterCreator) {
      final DatePeriodFilterCreator<? extends DatePeriod> filterCreator = (DatePeriodFilterCreator<? extends DatePeriod>) commandValue;
      // Only the period's start is used as the new value; its end is ignored, and the value is
      // fixed when the executor is created.
      final Long value = filterCreator.getFilterValue().getFrom();
      return new BaseCommandExecutor() {
        // Debug text is the filter creator's name, not the date.
        public String getDebugDescription() {
          return filterCreator.getName();
        }

        public String getPresentation() {
          // Renders "Set <field> to <b>date</b>" with both the field presentation and the
          // formatted date passed through HtmlStringUtil.html before insertion.
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("Set ");
              builderContext.append(HtmlStringUtil.html(ParserDateField.this.getPresentation()));
              builderContext.append(" to <b>");
              // The date is printed with the default predefined format.
              builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(value, PredefinedFormats.defaultFormat(), null, null)));
              builderContext.append("</b>");
              builderContext.appendNewLine();
            }
          }, false);
        }

        public void execute(Entity issue) {
          // Writes through the prototype's implementation so the value is stored under the same
          // field the filters query.
          Entity prototype = ParserDateField.this.getCustomFieldPrototype();
          ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
        }

        // The executor's category is this field itself.
        public BaseField getCategory() {
          return ParserDateField.this;
        }
      };
    }
    // Non-date command values are built by the superclass.
    return super.createCommandExecutor(commandList, commandType, commandValue, ctx);
  }
}
