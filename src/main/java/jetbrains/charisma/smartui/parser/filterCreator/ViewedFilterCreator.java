/*
 * Provides the "read"/"viewed" and "unread"/"not viewed" keywords under the CUSTOM field,
 * selecting issues by whether the searching user has viewed them. A single negative flag turns
 * each instance into either the positive filter or its complement. filter and matchesIssue apply
 * that flag consistently: the set form subtracts viewed issues from all issues, and the per-issue
 * form compares the flag with IssueChangeImpl.isViewed. The keywords are offered only outside
 * restricted mode.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class ViewedFilterCreator
        extends BaseIssueFilterCreator<Entity>
        implements
            PredefinedFieldValue {

    private static final String VIEWED = "viewed";
    private static final String READ = "read";

    private static final String NOT_VIEWED = "not viewed";
    private static final String UNREAD = "unread";

    /**
     * False for "read" and "viewed", true for "unread" and "not viewed".
     */
    private boolean negative;

    protected ViewedFilterCreator(String name, boolean negative) {
        super(null, name, "Viewed issues", 0);
        this.negative = negative;
    }

    @Override
    public BaseField getAloneFilterGroup() {
        return PredefinedField.CUSTOM;
    }

    @Override
    public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> forcedProject, PredefinedField field) {
        return isFieldCustom(field, PredefinedField.CUSTOM);
    }

    @Override
    public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
        if (isFilterGroupCustom(filterGroup, PredefinedField.CUSTOM)) {
            Iterable<Entity> issues = IssueChangeImpl.getViewedIssues(me);
            if (negative) {
                // Negation is the complement against every Issue, so issues that me has never
                // viewed are returned.
                issues = QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), issues);
            }
            return issues;
        }
        return null;
    }

    @Override
    public Boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, final Entity me) {
        if (isMatchGroupCustom(filterGroup, PredefinedField.CUSTOM)) {
            boolean viewed = IssueChangeImpl.isViewed(me, it);
            // Acts as exclusive or: with negative true an unviewed issue gives true and a viewed
            // one false; with negative false the result equals viewed.
            return (negative != viewed);
        }
        return null;
    }

    @Override
    public boolean matchesContext(Context context) {
        // The application metadata bean decides this; in restricted mode these keywords match no
        // context.
        return !((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode();
    }

    public static void installKeyWords(KeyWordInstaller installer) {
        installer.add("CUSTOM", READ, new ViewedFilterCreator(READ, false), false);
        installer.add("CUSTOM", VIEWED, new ViewedFilterCreator(VIEWED, false), false);
        installer.add("CUSTOM", UNREAD, new ViewedFilterCreator(UNREAD, true), false);
        installer.add("CUSTOM", NOT_VIEWED, new ViewedFilterCreator(NOT_VIEWED, true), false);
    }

    @Nullable
    public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
        // Looks up by the "viewed" name in the CUSTOM category; the other three names are not
        // passed.
        return findKeyWord(keyWordBundle, ViewedFilterCreator.class, VIEWED, "CUSTOM", null);
    }

    private static boolean isFieldCustom(Object a, Object b) {
        // Null-safe equality; a null group never matches the non-null CUSTOM constant.
        return (a != null ? (a.equals(b)) : (a == b));
    }

    private static boolean isFilterGroupCustom(Object a, Object b) {
        return (a != null ? (a.equals(b)) : (a == b));
    }

    private static boolean isMatchGroupCustom(Object a, Object b) {
        return (a != null ? (a.equals(b)) : (a == b));
    }

}
