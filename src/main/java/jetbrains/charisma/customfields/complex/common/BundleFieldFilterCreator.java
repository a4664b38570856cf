/*
 * Builds search filters for one bundle value. It answers which projects attach that value's bundle
 * to a given prototype, describes the filter by the bundle's name, and offers a comparator that
 * orders filter creators by value ordinal and then by name. Concrete subclasses fix the value type
 * T.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Comparator;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BundleFieldFilterCreator<T extends Entity> extends BaseComplexFilterCreator<T> {

    public BundleFieldFilterCreator(T value, int version, BundleCustomFieldType customFieldType) {
        super(value, version, customFieldType);
    }

    @Override
    public Iterable<Entity> getProjectsUsingValue(Entity customFieldPrototype) {
        // The filter value's own "bundle" link decides which project fields match, not the value
        // itself.
        Iterable<Entity> matchesBundle = QueryOperations.query(null, "BundleProjectCustomField",
                new LinkEqual("bundle", AssociationSemantics.getToOne((Entity) getFilterValue(), "bundle")));
        Iterable<Entity> matchesPrototype = QueryOperations.query(null, "BundleProjectCustomField",
                new LinkEqual("prototype", customFieldPrototype));
        // A project is counted once even if several of its fields match both the bundle and the
        // prototype.
        return QueryOperations.selectDistinct(QueryOperations.intersect(matchesBundle, matchesPrototype), "project");
    }

    @Override
    protected String getName(T value) {
        return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
    }

    @Override
    public String getDescription() {
        // Describes the filter by the name of the bundle, not the name of the value.
        final Entity bundle = AssociationSemantics.getToOne((Entity) getFilterValue(), "bundle");
        return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    }

    @Override
    public String getMultiValueDescription() {
        // Used as the description when a value belongs to more than one bundle.
        return "value in several bundles";
    }

    @Nullable
    public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value, String prefix) {
        // Searches under this class with the value's name as the keyword text, and may return null
        // when nothing matches.
        return findKeyWord(keyWordBundle, BundleFieldFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null), prefix, value);
    }

    protected static Comparator createComparator() {
        return new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // The identity check gives 0 for the same object without reading any properties.
                if (a == b) {
                    return 0;
                }
                // Objects that are not bundle filter creators all compare equal, so a sort leaves
                // them where they are.
                if (!(a instanceof BundleFieldFilterCreator) || !(b instanceof BundleFieldFilterCreator)) {
                    return 0;
                }

                final Entity aValue = (Entity) ((BundleFieldFilterCreator) a).getFilterValue();
                final Entity bValue = (Entity) ((BundleFieldFilterCreator) b).getFilterValue();

                // The difference of ordinals gives the order; for example ordinals 2 and 5 give
                // -3, so a sorts first.
                int cmp = ((Integer) PrimitiveAssociationSemantics.get(aValue, "ordinal", Integer.class, null)).intValue()
                        - ((Integer) PrimitiveAssociationSemantics.get(bValue, "ordinal", Integer.class, null)).intValue();
                // Ties in ordinal fall back to the name, ignoring case; "Major" and "major"
                // compare equal, and both names must be non-null.
                if (cmp == 0) {
                    cmp = ((String) PrimitiveAssociationSemantics.get(aValue, "name", String.class, null))
                            .compareToIgnoreCase((String) PrimitiveAssociationSemantics.get(bValue, "name", String.class, null));
                }
                return cmp;
            }
        };
    }
}
