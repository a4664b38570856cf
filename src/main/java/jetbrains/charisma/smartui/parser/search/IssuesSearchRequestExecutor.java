/*
 * Binds the generic search request executor to Issue entities. Each hook turns a field, value,
 * range or text into an entity query, either through the field itself or through the query
 * operations. and and or map to intersection and union. merge combines the per-field positive
 * results in pos and the negative results in neg, which are held by the base class. The inherited
 * context and me are passed to every field query.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.jetbrains.annotations.NotNull;

class IssuesSearchRequestExecutor extends SearchRequestExecutor<Iterable<Entity>> {
  public IssuesSearchRequestExecutor() {
  }

  /**
   * Issues whose project link equals the context project.
   */
  protected Iterable<Entity> getContextProject(Entity contextProject) {
    return QueryOperations.query(null, "Issue", new LinkEqual("project", contextProject));
  }

  protected Iterable<Entity> hasField(BaseField field) {
    return field.filterHasField(context, me);
  }

  protected Iterable<Entity> getValue(BaseField field, IFilterField value) {
    return field.filter(value, context, me);
  }

  protected Iterable<Entity> getRangeValue(BaseField field, IFilterField leftValue, IFilterField rightValue) {
    return field.getIssueRange(leftValue, rightValue, context, me);
  }

  @NotNull
  protected Iterable<Entity> filterText(boolean pos, String text) {
    return fullTextSearch(pos, text);
  }

  protected Iterable<Entity> and(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.intersect(left, right);
  }

  protected Iterable<Entity> or(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.union(left, right);
  }

  /**
   * Positive results are intersected and negative results are subtracted. With pos {A, B} and neg
   * {C} the result is (A ∩ B) minus C. With no positives and neg {C} it is all issues minus C, and
   * with neither it is all issues.
   */
  @NotNull
  protected Iterable<Entity> merge() {
    Iterable<Entity> result = null;

    for (Iterable<Entity> p : Sequence.fromIterable(MapSequence.fromMap(pos).values())) {
      if (result == null) {
        result = p;
      } else {
        result = QueryOperations.intersect(result, p);
      }
    }
    for (Iterable<Entity> n : Sequence.fromIterable(MapSequence.fromMap(neg).values())) {
      if (result == null) {
        result = QueryOperations.queryGetAll("Issue");
      }
      result = QueryOperations.exclude(result, n);
    }

    return (result != null ? result : QueryOperations.queryGetAll("Issue"));
  }

  /**
   * Wraps the empty iterable with the Issue type so it combines with other issue queries.
   */
  @NotNull
  protected Iterable<Entity> empty() {
    return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
  }

  /**
   * A negative search returns all issues minus those the text index matches for the text.
   */
  public static Iterable<Entity> fullTextSearch(boolean pos, String text) {
    Iterable<Entity> matchingIssues = TextIndexOperations.search("Issue", text);
    return (pos ? matchingIssues : QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), matchingIssues));
  }
}
