/*
 * Abstract keyword field used by query parsing, filtering, sorting and command execution.
 * Subclasses supply presentation, aliases, tree keys, ordinal, filtering and visibility. The
 * defaults here return null for has-field and range queries, keep issue order unchanged and report
 * no used values. The static helpers combine predefined fields with categorized custom fields, and
 * getFeaturedFields merges the two lists ordered by the alias that carries the requested flag.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.Comparator;

import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.ICommandValue;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;

public abstract class BaseField {
  protected BaseField() {
  }

  public abstract String getPresentation();

  /**
   * Defaults to the presentation, which getIdsForFieldValue also returns as its only id.
   */
  public String getUniqueId() {
    return getPresentation();
  }

  public abstract Iterable<FieldAlias> getAliases();

  public Iterable<String> getIdsForFieldValue(IFilterField fieldValue) {
    return Sequence.singleton(getUniqueId());
  }

  public abstract Iterable<String> getTreeKeys();

  /**
   * Command lookups use the same keys unless a subclass overrides this.
   */
  public Iterable<String> getCommandTreeKeys() {
    return getTreeKeys();
  }

  public abstract int getOrdinal();

  public abstract boolean isMultivalue();

  /**
   * Takes the first alias marked for sorting, else the first alias, and capitalizes it, e.g.
   * "priority" becomes "Priority".
   */
  public String getSortName() {
    FieldAlias sortAlias = Sequence.fromIterable(getAliases()).first();
    for (FieldAlias alias : Sequence.fromIterable(getAliases())) {
      if (alias.isSort()) {
        sortAlias = alias;
        break;
      }
    }
    return StringUtils.capitalize(sortAlias.getAlias());
  }

  protected abstract boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value);

  /**
   * The context is ignored by default; a subclass can override this overload to use it.
   */
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    return acceptsFieldValue(activity, projects, value);
  }

  public Iterable<Entity> filterHasField(Context context, Entity me) {
    return null;
  }

  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    return null;
  }

  public abstract Iterable<Entity> filter(IFilterField filterField, Context context, Entity me);

  public abstract Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me);

  public Iterable<Entity> getIssueRange(IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    return null;
  }

  public Boolean matchesIssueRange(Entity issue, IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    return null;
  }

  public abstract boolean isVisible(Entity visibility);

  public abstract void setVisible(Entity visibility, boolean value);

  /**
   * Keeps the given order whatever the direction.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return issues;
  }

  /**
   * By default reports null values and a count of 0.
   */
  public Tuples._2<Iterable<IFilterField>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity contextProject, Entity meUser) {
    return MultiTuple.<Iterable<IFilterField>,Integer>from(null, 0);
  }

  /**
   * A command value can produce an executor only if it is also an executor factory, and the
   * factory decides for this field.
   */
  public boolean canCreateCommandExecutor(ICommandList commandList, PredefinedCommandType commandType, ICommandValue commandValue, Context ctx) {
    ICommandExecutorFactory factory = castInstance(commandValue, ICommandExecutorFactory.class);
    return factory != null && factory.canCreateExecutor(commandList, commandType, this, ctx);
  }

  public ICommandExecutor createCommandExecutor(ICommandList commandList, PredefinedCommandType commandType, ICommandValue commandValue, Context ctx) {
    ICommandExecutorFactory factory = castInstanceAlt(commandValue, ICommandExecutorFactory.class);
    // Null when the command value is not a factory.
    return factory != null ? factory.create(commandList, commandType, this, ctx) : null;
  }

  public String toString() {
    // Upper-cases the first alias, e.g. "state" becomes "STATE".
    return Sequence.fromIterable(getAliases()).first().getAlias().toUpperCase();
  }

  public static Iterable<BaseField> getFeaturedFields(Entity user, Iterable<Entity> filterProjects, final AliasFlag flag) {
    return mergeSortedByName(PredefinedField.getFeaturedFields(flag), CategorizedCustomField.getFeaturedFields(user, filterProjects, flag), flag);
  }

  public static Iterable<BaseField> getOneLinerVisibleFields(Entity user) {
    return Sequence.fromIterable(PredefinedField.getOneLinerVisibleFields()).concat(Sequence.<BaseField>fromIterable(CategorizedCustomField.getOneLineVisibleFields()));
  }

  private static Iterable<BaseField> mergeSortedByName(Iterable<BaseField> seq1, Iterable<BaseField> seq2, final AliasFlag flag) {
    // Compares fields by their first alias carrying flag, ignoring case, so "Due" sorts before
    // "fix". A field with such an alias sorts before one without, and two without compare equal.
    return new MergeIterable<BaseField>(seq1, seq2, new Comparator<BaseField>() {
      public int compare(BaseField f1, BaseField f2) {
        FieldAlias a1 = Sequence.fromIterable(f1.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
        FieldAlias a2 = Sequence.fromIterable(f2.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
        if (a1 != null && a2 != null) {
          return a1.getAlias().compareToIgnoreCase(a2.getAlias());
        }
        if (a1 != null) {
          return -1;
        }
        if (a2 != null) {
          return 1;
        }
        return 0;
      }
    });
  }

  public static Iterable<BaseField> getFilterFields() {
    return Sequence.fromIterable(PredefinedField.getFilterFields()).concat(Sequence.<BaseField>fromIterable(CategorizedCustomField.getFilterFields()));
  }

  public static Iterable<BaseField> getAccessibleFilterFields(Entity user) {
    // Predefined filter fields are included for any user; only the custom fields depend on the
    // user.
    return Sequence.fromIterable(PredefinedField.getFilterFields()).concat(Sequence.<BaseField>fromIterable(CategorizedCustomField.getAccessibleFilterFields(user)));
  }

  /**
   * Casts o only when it is an instance of type, else returns null, so a null o also gives null.
   */
  private static <T> T castInstance(Object o, Class<T> type) {
    return type.isInstance(o) ? ((T) o) : null;
  }

  private static <T> T castInstanceAlt(Object o, Class<T> type) {
    return type.isInstance(o) ? ((T) o) : null;
  }
}
