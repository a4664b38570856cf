/*
 * Turns a user entity into a keyword for search queries and commands. It names the user by login,
 * describes them by full name, and filters issues by reporter, last updater, voter or commenter.
 * It also decides whether a command can put the user into a field or star issues for them. The
 * installer from createInstaller registers one keyword per user, keyed by the login and the words
 * of the full name. It redoes the keyword when either value changes, and each match yields a new
 * UserFilterCreator holding that user and the match start. The static filter and matchesIssue
 * cover the same four predefined fields, one as a query over all issues and one as a test of a
 * single issue.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;

import jetbrains.charisma.customfields.complex.common.BaseComplexFilterCreator;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.OptionKeyInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.UserCommandExecutor;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Search and command keyword bound to one user entity, which is its filter value.
 */
public class UserFilterCreator extends BaseComplexFilterCreator<Entity> implements PredefinedFieldValue {
  /**
   * These four fields are the same four that the static filter and matchesIssue branch on, so a
   * field accepted here always gets a non-null result there.
   */
  public static final Iterable<PredefinedField> ACCEPTABLE_FIELDS = SetSequence.fromSetAndArray(new HashSet<PredefinedField>(), new PredefinedField[]{PredefinedField.BY, PredefinedField.UPDATED_BY, PredefinedField.COMMENTED_BY, PredefinedField.VOTED_BY});
  public static final String USER = "USER";
  public static final Iterable<String> USER_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", "USER", "GROUP"});
  /**
   * Entries are stored lowercased and isTabooWord lowercases the key before looking it up, so the
   * match ignores case: "ME" or "unvoted" are rejected just as "me" is.
   */
  public static final Iterable<String> TABOO_USER_NAMES = SetSequence.fromSetAndArray(new HashSet<String>(), new String[]{"me".toLowerCase(), "my".toLowerCase(), "No User".toLowerCase(), "Unvoted".toLowerCase()});
  /**
   * Shared by getDescription and by the key offsets in getKey, so changing its length shifts where
   * full-name words are placed.
   */
  protected static final String DESCRIPTION_PREFIX = "user: ";

  /**
   * The field type is fetched from the service locator each time an instance is built, and the
   * cast throws ClassCastException if that bean is of another type.
   */
  public UserFilterCreator(final Entity user, final int matchingStart) {
    super(user, matchingStart, (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType"));
  }
  /**
   * Delegates with a null user and a matching start of 0.
   */
  protected UserFilterCreator() {
    this(null, 0);
  }

  @Override
  protected String getName(final Entity value) {
    // A user with no login is named "<no user>", the same fallback used by the installer's option
    // and key.
    return (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
  }
  @Override
  public String getDescription() {
    // String concatenation turns a missing full name into the text "null" after the prefix.
    return DESCRIPTION_PREFIX + (String) PrimitiveAssociationSemantics.get(this.getFilterValue(), "fullName", String.class, null);
  }
  @Override
  public String getDisplayName(final BaseField filterGroup) {
    return (String) PrimitiveAssociationSemantics.get(this.getFilterValue(), "fullName", String.class, null);
  }
  @Override
  public BaseField getCommandField(final BaseField field) {
    // With no explicit field, a command on a user goes to the assignee field when it has a parser
    // field, otherwise the base class decides.
    if (field == null) {
      CategorizedCustomField parserField = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getParserField();
      if (parserField != null) {
        return parserField;
      }
    }
    return super.getCommandField(field);
  }
  @Override
  public boolean acceptsPredefinedField(final Context context, final Context.Activity activity, final Iterable<Entity> projects, final PredefinedField field) {
    // Context, activity and projects are ignored; only the field matters.
    return Sequence.fromIterable(ACCEPTABLE_FIELDS).contains(field);
  }
  @Override
  public Iterable<Entity> filter(final PredefinedField filterGroup, final Context context, final Entity me) {
    return filter(filterGroup, this.getFilterValue());
  }
  @Override
  public Boolean matchesIssue(final Entity it, final PredefinedField filterGroup, final Context context, final Entity me) {
    return matchesIssue(filterGroup, it, this.getFilterValue());
  }
  @Override
  public Iterable<Entity> getProjectsUsingValue(final Entity customFieldPrototype) {
    // Project fields whose user bundle holds this user are intersected with those built from the
    // given prototype, then reduced to their distinct projects.
    Iterable<Entity> matchesBundle = UsersBundleImpl.getProjectCustomFieldsUsingValue(this.getFilterValue());
    Iterable<Entity> matchesPrototype = QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("prototype", customFieldPrototype));
    return QueryOperations.selectDistinct(QueryOperations.intersect(matchesBundle, matchesPrototype), "project");
  }
  @Override
  public boolean canCreateExecutor(final ICommandList commandList, final PredefinedCommandType commandType, final BaseField pField, final Context ctx) {
    BaseField field = this.getCommandField(pField);
    Entity user = this.getFilterValue();
    // Starring is handled on its own because it needs no custom field prototype.
    if (PredefinedField.STAR.equals(field)) {
      return this.canCreateStarringExecutor(commandType, ctx, user);
    }
    Entity prototype = null;
    // A standalone field resolves its prototype against the context, while a categorized field
    // carries its own; any other field leaves it null.
    if (field instanceof AloneCustomField) {
      prototype = getCommonPrototype(((AloneCustomField) field), ctx);
    } else if (field instanceof CategorizedCustomField) {
      prototype = ((CategorizedCustomField) field).getCustomFieldPrototype();
    }
    // All three must hold: a prototype exists, the selected issues allow its write-permission
    // operation, and the user is among the field's allowed users in the selected projects.
    return !(EntityOperations.equals(prototype, null)) &&
    (ctx.isSelectedIssuesAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(prototype,
    "writePermission"), "operation"))) &&
    ctx.getUsers(prototype, ctx.getSelectedProjects(), true).contains(user);
  }
  private boolean canCreateStarringExecutor(final PredefinedCommandType commandType, @NotNull final Context ctx, final Entity user) {
    // Guests can never be used for starring.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return false;
    }
    // Starring for the current user needs that user's Star tag and update access to it; for anyone
    // else it needs the update-watches operation on the selected issues.
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      Entity tag = IssueTagImpl.getTag(user, "Star", true);
      return !(EntityOperations.equals(tag, null)) && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isAccessible(OperationImpl.UPDATE.get(), tag);
    } else {
      return ctx.isSelectedIssuesAccessible(OperationImpl.UPDATE_WATCHES.get());
    }
  }
  @Override
  public ICommandExecutor create(final ICommandList commandList, final PredefinedCommandType commandType, final BaseField pField, final Context ctx) {
    BaseField field = this.getCommandField(pField);
    // Several users in one star command share one executor.
    if (PredefinedField.STAR.equals(field)) {
      UserCommandExecutor executor = ((UserCommandExecutor) commandList.getCommandExecutor(field));
      // If a star executor of a compatible type already exists, this user is added to it and null
      // is returned, so no second executor is made.
      if (executor != null && compareCommandTypes(executor.getCommandType(), commandType)) {
        executor.addUser(this.getFilterValue());
        return null;
      } else {
        return new UserCommandExecutor(field, commandType, ctx, this.getFilterValue());
      }
    }
    return super.create(commandList, commandType, field, ctx);
  }

  public static void installKeyWords(final EntityKeyWordInstaller installer) {
    // Every stored user gets a keyword, not only users of some project.
    installer.install(QueryOperations.queryGetAll("User"));
  }

  public static EntityKeyWordInstaller createInstaller() {
    // The false argument is passed with the USER tree name to the base installer.
    return new OptionKeyInstaller<Entity>(UserFilterCreator.USER, false) {
      @Override
      protected String getOption(final Entity user) {
        return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
      }
      @Override
      protected boolean requiresUpdate(final Entity old, final Entity entity) {
        // A keyword is rebuilt when either the full name or the login has changed, because both
        // feed the key.
        return notEqualFullName((String) PrimitiveAssociationSemantics.get(old, "fullName", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null)) || notEqualLogin((String) PrimitiveAssociationSemantics.get(old, "login", String.class, "<no user>"), (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>"));
      }
      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(final Entity value, final int idx) {
        return new UserFilterCreator(value, idx);
      }
      // the login at position 0, then the words of the full name placed after "login" and the description prefix
      @Override
      protected Iterable<Tuples._2<String, Integer>> getKey(final Entity user) {
        // For login "jdoe", the full-name words start at offset 4 + 6 = 10, the length of the
        // login plus the length of "user: ".
        return Sequence.fromIterable(Sequence.singleton(MultiTuple.from((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), Integer.valueOf(0)))).concat(Sequence.fromIterable(splitWords((String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null), ((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).length() + UserFilterCreator.DESCRIPTION_PREFIX.length())));
      }
      @Override
      public void listen() {
        // Registers this installer for User entity events, so keywords follow added and changed
        // users.
        EventsMultiplexer.getInstance().addListener("User", this);
      }

      @Override
      protected boolean isTabooWord(final String key) {
        // Empty keys skip the local list and go straight to the base check; otherwise the key is
        // taboo if it is in the local list or the base class rejects it.
        return (StringUtils.isNotEmpty(key) && Sequence.fromIterable(TABOO_USER_NAMES).contains(key.toLowerCase())) || super.isTabooWord(key);
      }
    };
  }

  @Nullable
  public static IFilterField findKeyWord(final KeyWordBundle keyWordBundle, @NotNull final Entity value) {
    // Looks the user up by login under the USER tree name, scoped to this class; the result may be
    // null.
    return findKeyWord(keyWordBundle, UserFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>"), UserFilterCreator.USER, value);
  }

  /**
   * Each field becomes a query on one issue link, except commented-by, which scans all issues for
   * comments by the user.
   */
  public static Iterable<Entity> filter(final PredefinedField filterGroup, final Entity user) {
    if (PredefinedField.BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("reporter", user));
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("updatedBy", user));
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("voters", user));
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.whereCommentedBy(QueryOperations.queryGetAll("Issue"), user);
    }
    // Any other field yields null, not an empty sequence.
    return null;
  }
  protected static Boolean matchesIssue(final PredefinedField filterGroup, final Entity it, final Entity user) {
    if (PredefinedField.BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "reporter"), user);
    } else if (PredefinedField.UPDATED_BY.equals(filterGroup)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(it, "updatedBy"), user);
    } else if (PredefinedField.VOTED_BY.equals(filterGroup)) {
      // Voters is a to-many link, so membership is checked over the typed sequence rather than by
      // equality.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(it, "voters"))).contains(user);
    } else if (PredefinedField.COMMENTED_BY.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedBy(it, user);
    }
    // As with filter, fields other than the four return null rather than false.
    return null;
  }
  /**
   * Null-safe inequality: two nulls are equal, one null against a value is a change, otherwise
   * equals decides.
   */
  private static boolean notEqualFullName(Object old, Object entity) {
    return old != null ? !old.equals(entity) : old != entity;
  }

  /**
   * Same rule as notEqualFullName, applied to logins.
   */
  private static boolean notEqualLogin(Object old, Object entity) {
    return old != null ? !old.equals(entity) : old != entity;
  }

}
