/*
 * Inspects a parsed search query and an issue to find which users the query's single user
 * condition stands for, and narrows watch rules to those owned by such users. getMeData walks the
 * query's syntax tree and returns a shared NoMeUserData unless the query is one categorized SEARCH
 * term with one positive, non-range value that is a MyFilterCreator. When the query qualifies, the
 * term's field picks the users. BY gives the reporter and UPDATED_BY the last updater, each as one
 * user. COMMENTED_BY gives comment authors and VOTED_BY the voters, each as a set. A user custom
 * field gives its value. Callers then call filterWatchRules on the result without knowing which
 * case applied.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.user.MyFilterCreator;
import jetbrains.charisma.customfields.complex.user.ParserUserField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.search.CategoryParser;
import jetbrains.charisma.smartui.parser.search.CategoryType;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the three result kinds, each of which decides how to narrow a set of watch rules.
 */
public abstract class MeUserAnalyzer {
  @NotNull
  public static MeUserAnalyzer getMeData(ParseResult parseResult, final Entity issue) {
    // Any tail children under the root rule the query out, so only a query with nothing beyond the
    // head term is examined.
    if (Sequence.fromIterable(ASTNode.getChildren(parseResult.getAST(), "tail")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    ASTNode term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(parseResult.getAST(), "head")).first();
    // The head term must hold exactly one item; zero items or several items give no user data.
    if (Sequence.fromIterable(ASTNode.getChildren(term, "item")).count() != 1) {
      return NO_ME_USER_DATA;
    }
    ASTNode termItem = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "item")).first();
    if (Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).isEmpty()) {
      return NO_ME_USER_DATA;
    }
    ASTNode categorized = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).first();
    // Only categories of type SEARCH are considered.
    if (((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).type != CategoryType.SEARCH) {
      return NO_ME_USER_DATA;
    }
    if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    CategoryParser.CategoryValueASTNode catValue = (CategoryParser.CategoryValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).first();
    // The value must have its pos flag set and no rightValue under rangeEnd, so a value with a
    // right-hand side is rejected.
    if (!(catValue.pos) || Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catValue, "rangeEnd"), "rightValue")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(catValue, "leftValue")).first();
    // More than one field value is rejected; the single value must be a MyFilterCreator.
    if (ListSequence.fromList(categoryField.fieldValues).count() > 1) {
      return NO_ME_USER_DATA;
    }
    IFilterField filterField = (IFilterField) ListSequence.fromList(categoryField.fieldValues).first();
    if (!(filterField instanceof MyFilterCreator)) {
      return NO_ME_USER_DATA;
    }
    BaseField field = categoryField.field;
    // BY maps to the reporter link and UPDATED_BY to the updatedBy link, each as a single user.
    if (PredefinedField.BY.equals(field)) {
      return new SingleMeUserData(AssociationSemantics.<Entity>getToOne(issue, "reporter"));
    }
    if (PredefinedField.UPDATED_BY.equals(field)) {
      return new SingleMeUserData(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"));
    }
    if (PredefinedField.COMMENTED_BY.equals(field)) {
      // Comment authors are selected as distinct entities, so a user who commented several times
      // is counted once.
      return new MultiMeUserData(QueryOperations.selectDistinct(((IssueImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(issue, "Issue")).getComments(issue), "author"));
    }
    if (PredefinedField.VOTED_BY.equals(field)) {
      return new MultiMeUserData(new StaticTypedIterableDecorator("User", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(issue, "voters")));
    }
    // For a user custom field, the issue's value for the field's prototype is read. A multivalue
    // field gives an Iterable of users, and a single-value field gives one entity cast to User.
    if (field instanceof ParserUserField) {
      ParserUserField userField = (ParserUserField) field;
      Object value = ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(userField.getCustomFieldPrototype(), "CustomFieldPrototype")).getValue(issue, userField.getCustomFieldPrototype());
      return (userField.isMultivalue() ? new MultiMeUserData((Iterable<Entity>) value) : new SingleMeUserData(DnqUtils.<Entity>cast(value, "User")));
    }
    return NO_ME_USER_DATA;
  }

  /**
   * How the rules are narrowed depends on the subclass.
   */
  public abstract Iterable<Entity> filterWatchRules(Iterable<Entity> rules);

  /**
   * Result for fields that give one user; it keeps only watch rules whose owner link equals that
   * user, using a WatchRule query.
   */
  public static class SingleMeUserData extends MeUserAnalyzer {
    private final Entity user;

    private SingleMeUserData(Entity user) {
      this.user = user;
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> rules) {
      return QueryOperations.query(rules, "WatchRule", new LinkEqual("owner", user));
    }

    public Entity getUser() {
      return user;
    }
  }

  /**
   * Result for fields that give several users.
   */
  public static class MultiMeUserData extends MeUserAnalyzer {
    private final Set<Entity> users;

    private MultiMeUserData(Iterable<Entity> users) {
      // The source iterable is read once here into a HashSet, so duplicate users collapse and
      // later reads of the source are not needed.
      this.users = SetSequence.fromSetWithValues((new HashSet<Entity>()), users);
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> rules) {
      // Keeps each rule whose owner is in the set, testing the rules one by one in a sequence
      // filter rather than in a query.
      return Sequence.fromIterable(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(users, AssociationSemantics.<Entity>getToOne(it, "owner"));
        }
      });
    }

    public Set<Entity> getUsers() {
      return users;
    }
  }

  /**
   * Result when the query gives no users; it returns the rules unchanged.
   */
  public static class NoMeUserData extends MeUserAnalyzer {
    private NoMeUserData() {
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> rules) {
      return rules;
    }
  }

  /**
   * A single stateless instance is shared by every no-data return of getMeData.
   */
  private static final NoMeUserData NO_ME_USER_DATA = new NoMeUserData();
}
