/*
 * Implements the "untagged" and "no tag" search keywords under the TAG field, selecting issues
 * that carry no tag the current user is permitted to see. filter builds the whole result set as
 * every Issue minus the issues reachable from any visible IssueTag. matchesIssue checks a single
 * issue the same way, so both agree that an issue holding only hidden tags counts as untagged.
 * installKeyWords registers two instances, and the "untagged" one points at the "no tag" one as
 * its categorized synonym.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import org.jetbrains.annotations.Nullable;

public class UntaggedFilterCreator extends BaseEmptyFilterCreator<Entity>
        implements
        PredefinedFieldValue {

    public static final String UNTAGGED = "untagged";
    public static final String NO_TAG = "no tag";

    /**
     * Instance returned by getCategorizedSynonym; it is null for the "no tag" instance, which then
     * falls back to the base class.
     */
    private UntaggedFilterCreator categorizedSynonym;

    public UntaggedFilterCreator(String keyword, UntaggedFilterCreator categorizedSynonym) {
        super(keyword, "empty list of tags");
        this.categorizedSynonym = categorizedSynonym;
    }

    @Override
    public BaseField getAloneFilterGroup() {
        return PredefinedField.TAG;
    }

    @Override
    public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> forcedProject, PredefinedField field) {
        return isFieldTag(field, PredefinedField.TAG);
    }

    @Override
    public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
        if (isFilterGroupTag(filterGroup, PredefinedField.TAG)) {
            // Tags are narrowed to those the current resident may see before their issues are
            // collected, so hidden tags do not make an issue count as tagged.
            Iterable<Entity> visibleTags = IssueTagImpl.applyPermissions(CurrentUserResidence.getResident(), QueryOperations.queryGetAll("IssueTag"));
            Iterable<Entity> taggedIssues = QueryOperations.selectManyDistinct(visibleTags, "issues");
            return QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), taggedIssues);
        }
        return null;
    }

    @Override
    public Boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, final Entity me) {
        if (isMatchGroupTag(filterGroup, PredefinedField.TAG)) {
            // True when the permission-filtered set of this issue's tags is empty; e.g. an issue
            // whose only tag is invisible to the resident matches.
            return QueryOperations.isEmpty(IssueTagImpl.applyPermissions(CurrentUserResidence.getResident(),
                    new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(it, "tags"))));
        }
        return null;
    }

    @Override
    public BaseIssueFilterCreator getCategorizedSynonym() {
        return (categorizedSynonym != null) ? categorizedSynonym : super.getCategorizedSynonym();
    }

    public static void installKeyWords(KeyWordInstaller installer) {
        UntaggedFilterCreator categorizedValue = new UntaggedFilterCreator(NO_TAG, null);
        installer.add("TAG", NO_TAG, categorizedValue, false);
        // The "untagged" instance is given the "no tag" instance as its synonym, so both keywords
        // resolve to the same categorized form.
        installer.add("TAG", UNTAGGED, new UntaggedFilterCreator(UNTAGGED, categorizedValue), false);
    }

    @Nullable
    public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
        return findKeyWord(keyWordBundle, UntaggedFilterCreator.class, NO_TAG, "TAG", null);
    }

    /**
     * Null-safe equality; because every caller passes the non-null TAG constant as the second
     * argument, a null field gives false.
     */
    private static boolean isFieldTag(Object a, Object b) {
        return (a != null ? (a.equals(b)) : (a == b));
    }

    private static boolean isFilterGroupTag(Object a, Object b) {
        return (a != null ? (a.equals(b)) : (a == b));
    }

    private static boolean isMatchGroupTag(Object a, Object b) {
        return (a != null ? (a.equals(b)) : (a == b));
    }

}
