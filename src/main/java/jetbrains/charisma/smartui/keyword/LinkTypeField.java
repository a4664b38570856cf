/*
 * Exposes one direction of an issue link type as a search field. The link type's name is its
 * presentation, and the direction's name (inward or outward) is its only alias; a unique key is
 * built from both. The has-filter queries all non-historical IssueLink entities of this type and
 * reads their target or source side by direction, while undirected types take both sides. The
 * per-issue checks and issue-value filtering go through getLinkedIssues, which calls
 * getDirectedLinkedIssues once per side.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;

public class LinkTypeField extends BaseField {
  private final Entity linkType;
  /**
   * True picks the inward name, and for directed types it picks the target side of links.
   */
  private final boolean inward;
  private final String presentation;
  private final Iterable<FieldAlias> fieldAliases;
  private final String uniqueId;

  public LinkTypeField(Entity linkType, boolean inward) {
    this.linkType = linkType;
    this.inward = inward;
    presentation = (String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null);
    // Example: a type named "A" with inward name "x" and inward=true gives "A:x", so the two
    // directions of one type get different keys.
    uniqueId = ((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null)) + ":" + (inward ? ((String) PrimitiveAssociationSemantics.get(linkType, "inwardName", String.class, null)) : ((String) PrimitiveAssociationSemantics.get(linkType, "outwardName", String.class, null)));
    // The single alias is the direction's name, at ordinal 0, flagged FILTER and HAS; the type's
    // own name is not an alias.
    fieldAliases = Sequence.singleton(new FieldAlias(0, (inward ? ((String) PrimitiveAssociationSemantics.get(linkType, "inwardName", String.class, null)) : ((String) PrimitiveAssociationSemantics.get(linkType, "outwardName", String.class, null))), AliasFlag.FILTER, AliasFlag.HAS));
  }

  public String getPresentation() {
    return presentation;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public Iterable<Entity> filterHasField(Context context, Entity me) {
    // Links of this type anywhere, skipping those whose historical flag is true, not only the
    // links of one issue.
    Iterable<Entity> issueLinks = QueryOperations.query(null, "IssueLink", new And(new LinkEqual("linkType", linkType), new UnaryNot(new PropertyEqual("historical", true))));
    Iterable<Entity> found;
    // For directed types, inward keeps the distinct link targets and outward keeps the distinct
    // sources; undirected types take the union of both sides, so an issue on either end qualifies.
    if ((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null)) {
      if (inward) {
        found = QueryOperations.selectDistinct(issueLinks, "target");
      } else {
        found = QueryOperations.selectDistinct(issueLinks, "source");
      }
    } else {
      found = QueryOperations.union(QueryOperations.selectDistinct(issueLinks, "target"), QueryOperations.selectDistinct(issueLinks, "source"));
    }
    return found;
  }

  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    // invert=true flips the side used by filter. For an inward directed field it looks for links
    // whose target is this issue, the same side filterHasField selects.
    return !(QueryOperations.isEmpty(getLinkedIssues(issue, true)));
  }

  public int getOrdinal() {
    return PredefinedField.LINKS.getOrdinal();
  }

  public Iterable<String> getTreeKeys() {
    return PredefinedField.LINKS.getTreeKeys();
  }

  public Iterable<FieldAlias> getAliases() {
    return fieldAliases;
  }

  public boolean isMultivalue() {
    return false;
  }

  public Entity getLinkType() {
    return linkType;
  }

  public boolean isInward() {
    return inward;
  }

  /**
   * Only the Context overload below is supported; this variant always throws.
   */
  protected boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    throw new UnsupportedOperationException();
  }

  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, final IFilterField value) {
    // Only predefined values that accept the LINKS field pass; any other value type is rejected.
    if (value instanceof PredefinedFieldValue) {
      PredefinedFieldValue predefinedFieldValue = (PredefinedFieldValue) value;
      return predefinedFieldValue.acceptsPredefinedField(context, activity, projects, PredefinedField.LINKS);
    } else {
      return false;
    }
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    // Only an issue-ID value is handled; any other value gives null rather than an empty result.
    if (filterField instanceof IssueIdFilterCreator.IssueKeyWordProvider) {
      Entity issue = ((IssueIdFilterCreator.IssueKeyWordProvider) filterField).getFilterValue();
      // Example: an inward directed field given issue X returns the distinct targets of this
      // type's links whose source is X.
      return getLinkedIssues(issue, false);
    }
    return null;
  }

  public Boolean matchesIssue(final Entity issueToMatch, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof IssueIdFilterCreator.IssueKeyWordProvider) {
      Entity issue = ((IssueIdFilterCreator.IssueKeyWordProvider) filterField).getFilterValue();
      // Matches when issueToMatch is among the issues linked to the filter issue, compared with
      // EntityOperations.equals.
      boolean matches = !(QueryOperations.isEmpty(Sequence.fromIterable(getLinkedIssues(issue, false)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return EntityOperations.equals(it, issueToMatch);
        }
      })));
      return matches;
    }
    return null;
  }

  private Iterable<Entity> getLinkedIssues(Entity issue, boolean invert) {
    Iterable<Entity> issues;
    // inward != invert acts as XOR: invert=false keeps the field's own direction and true flips
    // it. Undirected types concat both sides, so an issue linked both ways can appear twice.
    if ((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null)) {
      issues = getDirectedLinkedIssues(issue, inward != invert);
    } else {
      issues = QueryOperations.concat(getDirectedLinkedIssues(issue, true), getDirectedLinkedIssues(issue, false));
    }
    return issues;
  }


  private Iterable<Entity> getDirectedLinkedIssues(Entity issue, boolean inward) {
    // Starts from the issue's own issueLinks2 collection, restricted to this link type; the inward
    // parameter shadows the field.
    Iterable<Entity> issueLinks = QueryOperations.query(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2")), "IssueLink", new LinkEqual("linkType", linkType));
    Iterable<Entity> linkedIssues;
    // True takes links where the issue is the source and yields their targets; false takes links
    // where it is the target and yields their sources.
    if (inward) {
      linkedIssues = QueryOperations.selectDistinct(QueryOperations.query(issueLinks, "IssueLink", new LinkEqual("source", issue)), "target");
    } else {
      linkedIssues = QueryOperations.selectDistinct(QueryOperations.query(issueLinks, "IssueLink", new LinkEqual("target", issue)), "source");
    }
    return linkedIssues;
  }

  /**
   * Always reports not visible, and setVisible below ignores its argument.
   */
  public boolean isVisible(Entity visibility) {
    return false;
  }

  public void setVisible(Entity visibility, boolean value) {
  }

}
