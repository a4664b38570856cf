/*
 * Defines the fixed set of built-in issue search fields (tags, dates, users, project, text and
 * others) as singleton instances that register themselves in a shared static list as they are
 * constructed. Each instance parses its alias string into FieldAlias objects, picks a presentation
 * alias and records a visibility bit and a position in the visual filter panel. Matching,
 * filtering and range queries are handed back to the filter value object, which receives this
 * field as an argument. Sorting, visibility checks and the static lookups (featured fields,
 * filter-panel fields, name checks) are answered from the registered list and the per-instance
 * settings.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldRangeValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class PredefinedField extends BaseField {

  /**
   * Read once while the STAR constant is built, so reassigning this non-final field later does not
   * change STAR's aliases.
   */
  public static String WATCHER = "watcher";

  /**
   * Must stay declared above the constants: static initializers run top to bottom, and each
   * constructor calls VALUES.add, which would throw a NullPointerException if the list were not
   * created yet.
   */
  private static final List<PredefinedField> VALUES = new ArrayList<PredefinedField>();
  /**
   * Arguments are ordinal, alias string ("alias:flags" pairs joined by '|'), multivalue,
   * visibility bit (-1 for none), filter-panel position (-1 for hidden) and tree keys.
   */
  public static final PredefinedField TAG = new PredefinedField(100, "tag:pcfv|tagged as:f", true, 17, 20, "TAG");
  public static final PredefinedField STAR = new PredefinedField(150, "star:sphc|" + WATCHER + ":c", true, -1, -1, "USER");
  public static final PredefinedField UPDATED = new PredefinedField(200, "updated:spf", false, -1, 50, "DATE_TIME", "DATE_PERIOD");
  public static final PredefinedField UPDATED_BY = new PredefinedField(300, "updated by:f|updated:f|updater:spf", false, -1, 60, "USER");
  public static final PredefinedField COMMENTED_AT = new PredefinedField(400, "commented:pf", false, -1, -1, "DATE_TIME", "DATE_PERIOD");
  public static final PredefinedField COMMENTED_BY = new PredefinedField(500, "commenter:fp|commented by:f|commented:f", false, -1, -1, "USER");
  public static final PredefinedField CREATED = new PredefinedField(600, "created:spf", false, -1, 40, "DATE_TIME", "DATE_PERIOD");
  public static final PredefinedField RESOLVED = new PredefinedField(700, "resolved date:spf", false, -1, 70, "DATE_TIME", "DATE_PERIOD");
  public static final PredefinedField PROJECT = new PredefinedField(1100, "project:spfc|in:f", false, -1, 10, "PROJECT");
  public static final PredefinedField BY = new PredefinedField(1800, "by:f|reported by:f|reporter:spfv|created by:f|from:f|created:f", false, 4, 90, "USER");
  public static final PredefinedField ISSUE = new PredefinedField(1900, "issue id:spf", false, -1, -1, "ISSUE_ID", "ISSUE_NUMBER");
  public static final PredefinedField LINKS = new PredefinedField(1950, "links:spfh", false, -1, -1, "ISSUE_ID", "ISSUE_NUMBER");
  public static final PredefinedField SAVED_QUERY = new PredefinedField(2000, "saved search:pf", false, -1, -1, "SAVED_QUERY");
  public static final PredefinedField VOTED_BY = new PredefinedField(2100, "voted by:f|voter:fp", false, -1, 100, "USER");
  /**
   * No tree keys are passed, so getTreeKeys yields only what the optional editor manager adds.
   */
  public static final PredefinedField VOTES = new PredefinedField(2150, "votes:shp", false, -1, -1);
  public static final PredefinedField SORT_BY = new PredefinedField(2200, "sort by:pf|order by:f", false, -1, -1, "CATEGORY");
  public static final PredefinedField HAS = new PredefinedField(2250, "has:pf", false, -1, -1, "CATEGORY");
  public static final PredefinedField SUMMARY = new PredefinedField(2300, "summary:spf", false, -1, -1, "TEXT");
  public static final PredefinedField DESCRIPTION = new PredefinedField(2310, "description:phf", false, -1, -1, "TEXT");
  public static final PredefinedField COMMENTS = new PredefinedField(2320, "comments:pvfh", false, 8, -1, "TEXT");
  public static final PredefinedField CODE = new PredefinedField(2330, "code:pf", false, -1, -1, "TEXT");
  public static final PredefinedField CUSTOM = new PredefinedField(2600, "custom:p", false, -1, -1, "CUSTOM");
  /**
   * A bare ordinal rather than a field, with a value placed between CUSTOM (2600) and ATTACHMENTS
   * (2800).
   */
  public static final int CUSTOM_FIELD_ORDINAL = 2700;
  public static final PredefinedField ATTACHMENTS = new PredefinedField(2800, "attachments:phf", false, -1, -1, "TEXT");

  private int ordinal;
  private Iterable<String> treeKeys;
  private Iterable<FieldAlias> fieldAlias;
  private String presentation;
  private boolean multivalue;
  private int visibilityMask;
  private int visualFilterPosition;

  private PredefinedField(int ordinal, String aliasesString, boolean multivalue, int visibilityBit, int visualFilterPosition, String... treeKeys) {
    this.ordinal = ordinal;
    this.treeKeys = Sequence.fromArray(treeKeys);
    this.fieldAlias = parse(aliasesString);
    // Turns a bit index into a single-bit mask, e.g. TAG's 17 gives 131072 and BY's 4 gives 16,
    // while -1 gives -1. A bit of 31 would produce a negative mask and be treated like "no bit",
    // so bits must stay in 0..30.
    this.visibilityMask = visibilityBit >= 0 ? 1 << visibilityBit : -1;
    this.visualFilterPosition = visualFilterPosition;
    this.multivalue = multivalue;

    // Uses the first alias flagged as presentation; if none is flagged, falls back to the first
    // alias (index 0). parse always yields at least one alias, so first() has something to return.
    FieldAlias presentationAlias = Sequence.fromIterable(fieldAlias).findFirst(new IWhereFilter<FieldAlias>() {
      @Override
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    if (presentationAlias == null) {
      presentationAlias = Sequence.fromIterable(fieldAlias).first();
    }
    this.presentation = presentationAlias.getAlias();
    // Registration happens last, after all fields are set, so values() never exposes a half-built
    // instance.
    VALUES.add(this);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    Iterable<String> treeKeys = this.treeKeys;
    // Checks first whether the service locator has been set up, so this can be called during
    // static setup or in tests without one; in that case only the constructor's keys come back.
    if (ServiceLocator.isInited()) {
      CustomFieldEditorManager fieldEditorManager = (CustomFieldEditorManager) ServiceLocator.getOptionalBean("customFieldEditorManager");
      if (fieldEditorManager != null) {
        // Builds a fresh concatenated sequence on every call, leaving the stored keys unchanged.
        treeKeys = Sequence.fromIterable(treeKeys).concat(Sequence.fromIterable(fieldEditorManager.getAdditionalTreeKeys(this)));
      }
    }
    return treeKeys;
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    return fieldAlias;
  }

  @Override
  public String getPresentation() {
    return presentation;
  }

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public boolean isMultivalue() {
    return multivalue;
  }

  @Override
  protected boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // The variant without a Context is not supported for this class; callers must use the
    // four-argument overload below.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    boolean result = false;
    if (value instanceof PredefinedFieldValue) {
      // Double dispatch: the value object decides whether it fits this field, and any other
      // IFilterField kind is rejected with false.
      result = ((PredefinedFieldValue) value).acceptsPredefinedField(context, activity, projects, this);
    }
    return result;
  }

  @Override
  public Iterable<Entity> filterHasField(Context context, Entity me) {
    return HasFieldUtil.filterHasField(this, me);
  }

  @Override
  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    return HasFieldUtil.matchesHasField(this, issue, me);
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    // Stays null when the filter value is not a PredefinedFieldValue, so callers must be ready for
    // a null result.
    Iterable<Entity> result = null;
    if (filterField instanceof PredefinedFieldValue) {
      result = ((PredefinedFieldValue) filterField).filter(this, context, me);
    }
    return result;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    Boolean result = null;
    if (filterField instanceof PredefinedFieldValue) {
      result = ((PredefinedFieldValue) filterField).matchesIssue(issue, this, context, me);
    }
    return result;
  }

  @Override
  public Iterable<Entity> getIssueRange(IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    // Only the left bound's type is checked; the right bound is passed on as is for the range
    // value to interpret. Returns null for any other left bound.
    if (leftBound instanceof PredefinedFieldRangeValue) {
      return ((PredefinedFieldRangeValue) leftBound).getIssueRange(this, rightBound, context, me);
    }
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    if (leftBound instanceof PredefinedFieldRangeValue) {
      return ((PredefinedFieldRangeValue) leftBound).matchesIssueRange(issue, this, rightBound, context, me);
    }
    return null;
  }

  @Override
  public boolean isVisible(Entity visibility) {
    // A negative mask means the field has no visibility bit: it always reports hidden, and
    // setVisible below does nothing.
    if (visibilityMask < 0) {
      return false;
    }
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).isVisible(visibilityMask, visibility);
  }

  @Override
  public void setVisible(Entity visibility, boolean value) {
    if (visibilityMask < 0) {
      return;
    }
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).setVisible(visibilityMask, value, visibility);
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // Each branch fills in a default when no direction is given: names of users, projects and
    // summaries sort ascending, while dates, votes, issue keys and stars sort descending.
    if (BY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "fullName", "reporter", ascDirection));
    } else if (VOTES.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "votes", ascDirection));
    } else if (ISSUE.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return IssueService.getIssuesSortedByKey(issues, ascDirection);
    } else if (UPDATED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", ascDirection));
    } else if (UPDATED_BY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "fullName", "updatedBy", ascDirection));
    } else if (PROJECT.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "Project", "name", "project", ascDirection));
    } else if (CREATED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "created", ascDirection));
    } else if (RESOLVED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "resolved", ascDirection));
    } else if (SUMMARY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "summary", ascDirection));
    } else if (STAR.equals(this)) {
      // Looks up the current user's "Star" tag; without one, issues are returned in their incoming
      // order.
      Entity starTag = IssueTagImpl.getTag(CurrentUserResidence.getResident(), "Star", false);
      if (!(EntityOperations.equals(starTag, null))) {
        ascDirection = (ascDirection != null ? ascDirection : false);
        // Splits the input into starred and unstarred issues; concatenation then places the
        // starred block first for descending order (the default) or last for ascending.
        Iterable<Entity> starred = QueryOperations.intersect(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(starTag, "issues")), issues);
        Iterable<Entity> unstarred = QueryOperations.exclude(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(starTag, "issues")));
        if (ascDirection) {
          issues = QueryOperations.concat(unstarred, starred);
        } else {
          issues = QueryOperations.concat(starred, unstarred);
        }
      }

      return issues;
    } else {
      // Fields without a branch here (TAG, LINKS, HAS and others) fall back to the base class
      // ordering.
      return super.sort(issues, ascDirection);
    }
  }

  @Override
  public Tuples._2<Iterable<IFilterField>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity contextProject, Entity meUser) {
    return UsedValueUtil.getUsedValues(this, issues, singleProject, contextProject, meUser);
  }

  public static Iterable<PredefinedField> values() {
    // Returns the registry list itself, in declaration order.
    return VALUES;
  }

  /**
   * Keeps fields with at least one alias carrying the flag, then orders them by the lowercase text
   * of their first such alias; e.g. a field whose first flagged alias is "Reporter" sorts under
   * "reporter".
   */
  public static Iterable<BaseField> getFeaturedFields(final AliasFlag flag) {
    return (Iterable<BaseField>) Sequence.fromIterable(values()).where(new IWhereFilter<PredefinedField>() {
      @Override
      public boolean accept(PredefinedField it) {
        return Sequence.fromIterable(it.getAliases()).any(new IWhereFilter<FieldAlias>() {
          @Override
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
      }
    }).sort(new ISelector<PredefinedField, Comparable<?>>() {
      public Comparable<?> select(PredefinedField it) {
        return Sequence.fromIterable(it.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          @Override
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        }).getAlias().toLowerCase();
      }
    }, true).ofType(BaseField.class);
  }

  public static Iterable<BaseField> getOneLinerVisibleFields() {
    // Builds a new list on each call, holding only TAG.
    return ListSequence.fromListAndArray(new ArrayList<BaseField>(), TAG);
  }

  public static Iterable<BaseField> getFilterFields() {
    // Fields with a negative position are left out; the rest are ordered by position, giving
    // PROJECT (10), TAG (20), CREATED (40), UPDATED (50), UPDATED_BY (60), RESOLVED (70), BY (90),
    // VOTED_BY (100).
    return Sequence.fromIterable(values()).where(new IWhereFilter<PredefinedField>() {
      @Override
      public boolean accept(PredefinedField it) {
        return it.visualFilterPosition >= 0;
      }
    }).sort(new ISelector<PredefinedField, Comparable<?>>() {
      public Comparable<?> select(PredefinedField it) {
        return it.visualFilterPosition;
      }
    }, true).ofType(BaseField.class);
  }

  private static Iterable<FieldAlias> parse(String aliasesString) {
    // Each '|'-separated part becomes one alias whose index is its position in the string. The
    // split at the last ':' lets the alias text itself hold spaces, e.g. "reported by:f" gives
    // alias "reported by" with flags "f". Every part is expected to contain a colon.
    String[] parts = aliasesString.split("\\|");
    List<FieldAlias> aliases = new ArrayList<FieldAlias>(parts.length);
    for (int i = 0; i < parts.length; i++) {
      int sep = parts[i].lastIndexOf(':');
      String alias = StringUtils.substring(parts[i], 0, sep);
      String flags = StringUtils.substring(parts[i], sep + 1);
      aliases.add(new FieldAlias(i, alias, AliasFlag.decodeFromString(flags)));
    }
    return aliases;
  }

  // test only
  public static PredefinedField createTestField(int ordinal, String aliasesString, boolean multivalue, int visibilityBit, int visualFilterPosition, String... treeKeys) {
    // The constructor registers every instance in VALUES, so the field is removed again right away
    // and the removed instance is returned; this keeps test fields out of values(), the featured
    // and filter lists and name checks.
    PredefinedField field = new PredefinedField(ordinal, aliasesString, multivalue, visibilityBit, visualFilterPosition, treeKeys);
    return (PredefinedField) ListSequence.fromList(VALUES).removeElement(field);
  }

  public static boolean isPredefinedFieldName(String name) {
    // Flattens all aliases of all registered fields and compares case-insensitively, e.g.
    // "Reported By" matches BY. A null name throws from toLowerCase, and a name shared by several
    // fields, such as "updated", simply matches.
    return ListSequence
            .fromList(VALUES)
            .translate(new ITranslator2<PredefinedField, FieldAlias>() {
              public Iterable<FieldAlias> translate(PredefinedField it) {
                return it.getAliases();
              }
            })
            .select(new ISelector<FieldAlias, String>() {
              public String select(FieldAlias it) {
                return it.getAlias().toLowerCase();
              }
            })
            .contains(name.toLowerCase());
  }
}
