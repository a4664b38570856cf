/*
 * Makes issue ids such as "ABC-12" readable in queries. installKeyWords stores one key per
 * project, its short name followed by "-", in the ISSUE_ID tree, and maps it to an IssueNumbers
 * reader for that project. When a number is read after the prefix, the reader calls findIssues.
 * findIssues queries issues by numberInProject and project, drops drafts, and wraps each remaining
 * issue as an IssueKeyWordProvider. The provider filters the issue field to that issue and the
 * links field to the issues linked with it in either direction.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Issue ids "ABC-12": the ISSUE_ID tree holds "abc-" for every project, followed by a number
 * reader that finds the project's issue with that number when the id is read.
 */
public class IssueIdFilterCreator {
  private IssueIdFilterCreator() {
  }

  public static void installKeyWords() {
    ProjectPrefixInstaller installer = new ProjectPrefixInstaller();
    // Keys for all existing projects are stored first; the listener for later Project events is
    // registered afterwards.
    installer.install(QueryOperations.queryGetAll("Project"));
    installer.listen();
  }

  /**
   * Issues of the project with the number (not drafts), as values.
   */
  public static Iterable<IFilterField> findIssues(Entity project, long number) {
    List<IFilterField> result = new ArrayList<IFilterField>();
    // Without a project this matches the number in every project; with one, the same query is
    // narrowed by the project link.
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number));
    if (project != null) {
      issues = QueryOperations.query(issues, "Issue", new LinkEqual("project", project));
    }
    // Drafts are dropped, so a number held only by a draft gives an empty list.
    for (Entity issue : Sequence.fromIterable(IssueImpl.removeDrafts(issues))) {
      result.add(new IssueKeyWordProvider(issue));
    }
    return result;
  }

  /**
   * The number part of the ids of one project.
   */
  public static class IssueNumbers extends LongPrefixIterable<IFilterField> {
    private final Entity project;

    public IssueNumbers(Entity project) {
      this.project = project;
    }

    public Entity getProject() {
      return project;
    }

    @Override
    public Iterable<IFilterField> getValues(long number) {
      // Receives the number read after this project's prefix: for "ABC-12" that is the project
      // behind "abc-" and the number 12.
      return findIssues(project, number);
    }
  }

  private static class ProjectPrefixInstaller extends EntityKeyWordInstaller<Entity, PrefixIterable<IFilterField>> {
    private ProjectPrefixInstaller() {
      // Plural is off, so only the exact short name with "-" is stored, lower-cased.
      super(KeyWordBundle.ISSUE_ID, false);
    }

    @Override
    public void listen() {
      EventsMultiplexer.getInstance().addListener("Project", this);
    }

    @Override
    protected Iterable<Tuples._2<String, Integer>> getKey(Entity project) {
      String shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
      // Each project gets one key, at offset 0. A missing short name gives a null key, which
      // KeyWordInstaller.isTabooWord rejects, so such a project gets no prefix.
      return Sequence.<Tuples._2<String, Integer>>singleton(MultiTuple.<String, Integer>from((shortName == null ? null : shortName + "-"), 0));
    }

    @Override
    protected PrefixIterable<IFilterField> createFilter(Entity project, int matchingStart) {
      return new IssueNumbers(project);
    }

    @Override
    protected void processRemoved(Iterable<PrefixIterable<IFilterField>> values) {
    }

    @Override
    protected boolean requiresUpdate(Entity old, Entity current) {
      Object o = PrimitiveAssociationSemantics.get(old, "shortName", String.class, null);
      Object c = PrimitiveAssociationSemantics.get(current, "shortName", String.class, null);
      // Returns true when the short name changed, with null handled on either side: null to "ABC"
      // counts as a change, null to null does not.
      return (o == null ? c != null : !(o.equals(c)));
    }

    @Override
    protected IPredicate<PrefixIterable<IFilterField>> createParamPredicate(final Entity project) {
      return new IPredicate<PrefixIterable<IFilterField>>() {
        public boolean matches(PrefixIterable<IFilterField> value) {
          // Accepts only this project's reader, so a removal by predicate takes out no other value
          // stored under the same key.
          return value instanceof IssueNumbers && EntityOperations.equals(((IssueNumbers) value).getProject(), project);
        }
      };
    }
  }

  /**
   * One issue as a value: it filters the issue id field to that issue, and link fields to the
   * issues linked with it.
   */
  public static class IssueKeyWordProvider extends BaseIssueFilterCreator<Entity> implements PredefinedFieldValue {
    public IssueKeyWordProvider(Entity issue) {
      // The issue is the filter value; the name and the description are derived from it below.
      super(issue, null, null, 0);
    }

    @Override
    public String getName() {
      // The id from IssueImpl.getId is shown as the name, and the summary is shown as the
      // description.
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(getFilterValue(), "Issue")).getId(getFilterValue());
    }

    @Override
    public String getDescription() {
      return (String) PrimitiveAssociationSemantics.get(getFilterValue(), "summary", String.class, null);
    }

    @Override
    public BaseField getAloneFilterGroup() {
      return PredefinedField.ISSUE;
    }

    @Override
    public Entity getMatchingProject() {
      return AssociationSemantics.getToOne(getFilterValue(), "project");
    }

    @Override
    public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
      return PredefinedField.ISSUE.equals(field) || PredefinedField.LINKS.equals(field);
    }

    @Override
    public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
      if (PredefinedField.ISSUE.equals(field)) {
        // The issue field is filtered to a one-element query holding the issue.
        return QueryOperations.singleton(getFilterValue());
      }
      if (PredefinedField.LINKS.equals(field)) {
        return getLinkedIssues(getFilterValue());
      }
      // Other fields get null; acceptsPredefinedField admits only ISSUE and LINKS.
      return null;
    }

    @Override
    public Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me) {
      if (PredefinedField.ISSUE.equals(field)) {
        return EntityOperations.equals(issue, getFilterValue());
      }
      if (PredefinedField.LINKS.equals(field)) {
        // Runs the whole linked-issues query and then tests membership, rather than reading the
        // candidate issue's own links.
        return QueryOperations.contains(getLinkedIssues(getFilterValue()), issue);
      }
      return null;
    }

    private static Iterable<Entity> getLinkedIssues(Entity issue) {
      // A link has a source and a target, so the issue is looked up at both ends. As source it
      // yields targets, and as target it yields sources. With links A to B and C to A, the result
      // for A is B and C.
      Iterable<Entity> asSource = QueryOperations.selectDistinct(QueryOperations.query(null, "IssueLink", new LinkEqual("source", issue)), "target");
      Iterable<Entity> asTarget = QueryOperations.selectDistinct(QueryOperations.query(null, "IssueLink", new LinkEqual("target", issue)), "source");
      return QueryOperations.union(asSource, asTarget);
    }
  }
}
