/*
 * Common base for keyword filter values that pair a filter value of type T with a name, a
 * description and a matching start offset. Suggestions built from these highlight from
 * matchingStart onward and are CATEGORY_VALUE by default, and subclasses can override the type and
 * the multi-value description. Equality requires the same concrete class and equal filter values,
 * and names and descriptions are ignored. The static findKeyWord looks up an IFilterField in a
 * named prefix tree of a KeyWordBundle by trimmed, lowercased key, and then by class and filter
 * value. The project helpers treat an empty context project set as unrestricted.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class BaseIssueFilterCreator<T> implements IssueFilterField<T>, ProjectContextual {
    /**
     * Value returned by getFilterValue and used for equality and hashing.
     */
    private T entity;
    protected String name;
    private String description;
    /**
     * Offset in the suggestion text where the typed match starts; zero marks the entry as primary.
     */
    protected int matchingStart;

    protected BaseIssueFilterCreator() {
    }

    protected BaseIssueFilterCreator(T entity, String name, String description, int matchingStart) {
        this.entity = entity;
        this.name = name;
        this.description = description;
        this.matchingStart = matchingStart;
    }

    @Override
    public void addToIssuesPropertiesFilter(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<T>> keyWordProviderNode, IssuePropertiesFilter filter) {
        // The filter receives this creator itself as the value to add under the category.
        filter.ensureFilterExistsAndAdd(categoryNode, commaNode, keyWordProviderNode, this);
    }

    @Override
    public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
        // The match range is shifted by matchingStart, e.g. matchingStart 2 and typed "ab" give
        // 2..4.
        final Suggestion suggestion = new Suggestion(
                getName(),
                getDescription(),
                completionStart,
                completionEnd,
                matchingStart,
                matchingStart + matching.length(),
                getSuggestionType()
        );
        // getMultiValueDescription returns null unless a subclass overrides it.
        suggestion.setMultiValueDescription(getMultiValueDescription());
        return suggestion;
    }

    protected SuggestionType getSuggestionType() {
        return SuggestionType.CATEGORY_VALUE;
    }

    /**
     * True when the context has no projects or includes this entry's matching project.
     */
    protected boolean containMatchingProject(Iterable<Entity> contextProjects) {
        return QueryOperations.isEmpty(contextProjects) || QueryOperations.contains(contextProjects, getMatchingProject());
    }

    /**
     * True when either set is empty or the two sets share at least one project.
     */
    protected boolean containProjects(Iterable<Entity> contextProjects, Iterable<Entity> projects) {
        return QueryOperations.isEmpty(contextProjects) || QueryOperations.isEmpty(projects) || !QueryOperations.isEmpty(QueryOperations.intersect(contextProjects, projects));
    }

    @Override
    public boolean matchesContext(Context context) {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName(BaseField filterGroup) {
        return getName();
    }

    public String getTooltip(BaseField filterGroup) {
        return getName();
    }

    public String getDescription() {
        return description;
    }

    public String getMultiValueDescription() {
        return null;
    }

    public boolean isPrimary() {
        return matchingStart == 0;
    }

    @Override
    public T getFilterValue() {
        return entity;
    }

    @Override
    public Entity getMatchingProject() {
        return null;
    }

    public BaseField getCommandField(BaseField field) {
        // A null field falls back to getAloneFilterGroup().
        return field != null ? field : getAloneFilterGroup();
    }

    /**
     * A null command type counts as add, so null vs add is true, null vs another type is false,
     * and two nulls are true.
     */
    protected boolean compareCommandTypes(PredefinedCommandType existed, PredefinedCommandType created) {
        if (created == null && existed == null) {
            return true;
        }
        if (existed == null) {
            return PredefinedCommandType.add.equals(created);
        }
        if (created == null) {
            return PredefinedCommandType.add.equals(existed);
        }
        return existed.equals(created);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The classes must be exactly the same, so different subclasses holding the same value
        // stay unequal.
        if (o == null || !getClass().equals(o.getClass())) return false;

        BaseIssueFilterCreator that = (BaseIssueFilterCreator) o;

        // The == test also covers two null values.
        return getFilterValue() == that.getFilterValue() ||
                getFilterValue() != null &&
                        getFilterValue().equals(that.getFilterValue());
    }

    @Override
    public int hashCode() {
        int result = getFilterValue() != null ? getFilterValue().hashCode() : 0;
        // Mixing in the class hash keeps hashing consistent with the class check in equals.
        result = 31 * result + getClass().hashCode();
        return result;
    }

    /**
     * By default the categorized synonym is this same instance.
     */
    public BaseIssueFilterCreator getCategorizedSynonym() {
        return this;
    }

    /**
     * Builds a function that ignores its CategoryNode argument and returns the given class.
     */
    protected static _FunctionTypes._return_P1_E0<? extends Class, ? super CategoryNode> createPlainCategoryToClass(final Class categoryFilterClass) {
        return new _FunctionTypes._return_P1_E0<Class, CategoryNode>() {
            @Override
            public Class invoke(CategoryNode categoryNode) {
                return categoryFilterClass;
            }
        };
    }

    /**
     * Returns null when key is null or when no entry of class clazz with an equal filter value
     * lies at that key in the treeKey tree.
     */
    @Nullable
    public static IFilterField findKeyWord(final KeyWordBundle keyWordBundle, final Class<? extends IFilterField> clazz, final String key, String treeKey, final Object value) {
        IFilterField filterField = null;
        if (key != null) {
            final IPredicate<IFilterField> predicate = new IPredicate<IFilterField>() {
                @Override
                public boolean matches(IFilterField v) {
                    boolean result = false;
                    // The class check runs first, and a null value only matches entries whose
                    // filter value is also null.
                    if (clazz.isInstance(v)) {
                        result = equalOrBothNull(value, v.getFilterValue());
                    }
                    return result;
                }
            };
            filterField = keyWordBundle.read(treeKey, new _FunctionTypes._return_P1_E0<IFilterField, PrefixIterable>() {
                @Override
                public IFilterField invoke(PrefixIterable prefixTree) {
                    IFilterField result = null;
                    // A null tree gives a null result.
                    if (prefixTree != null) {
                        PrefixIterator<IFilterField> iterator = prefixTree.prefixIterator();
                        // The key is trimmed and then lowercased before the walk, e.g. " Open "
                        // walks "open".
                        if (iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(StringUtils.trim(key))))) {
                            result = Sequence.fromIterable(iterator.getValues(predicate)).first();
                        }
                    }
                    return result;
                }
            });
        }
        return filterField;
    }

    private static boolean equalOrBothNull(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }
}
