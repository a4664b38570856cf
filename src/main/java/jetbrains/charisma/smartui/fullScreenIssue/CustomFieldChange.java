/*
 * Describes how one custom field changed between two issue snapshots, `prev` and `next`, for the
 * full-screen issue history view. It gives the field name, the old and new values as strings, a
 * change test, and an HTML fragment that marks each value. The constructor resolves the field
 * type, finds the project's field for this prototype to get its empty-value text, and builds one
 * renderer around that text. That renderer and the multi-value flag are then shared by every
 * presentation method. Multi-value fields are shown as a merge of both sorted value lists;
 * single-value fields are shown as the old value, an arrow, then the new value.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.textBuilder.TBuilderContext;

public class CustomFieldChange extends AbstractFieldChange {
    private Entity prototype;
    private boolean isMultivalue;
    protected CustomFieldType cfType;
    private DefaultFieldValueRenderer valueRenderer;
    /**
     * This default stays when the project has no field for this prototype. Separately,
     * appendBuilder compares each rendered presentation against this same literal text, not
     * against the field, to choose its light style.
     */
    private String nullValueText = "<lost change>";

    public CustomFieldChange(Entity prev, Entity next, Entity prototype) {
        super(prev, next);
        this.prototype = prototype;
        cfType = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
        // The project comes from the previous snapshot only. The lookup takes the first
        // ProjectCustomField in that project whose prototype link equals this prototype, or null
        // when none matches.
        Entity field = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(prev, "project"), "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
        // A matching field's stored nullValueText replaces the default, with null as the fallback
        // argument; the renderer built next receives whichever text results.
        if (!EntityOperations.equals(field, null)) {
            nullValueText = (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
        }
        valueRenderer = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValueRenderer(nullValueText, prototype);
        isMultivalue = cfType.isMultiValue();
    }

    @Override
    @Nullable
    public String getNextValue() {
        // Returns null when getValues yields null; otherwise the prototype's single value for the
        // issue is rendered at FULL detail by the shared renderer.
        return isEmpty(nextIssue) ? null : getStringFromValue(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(nextIssue, prototype));
    }

    @Override
    public Iterable<String> getNextValues() {
        return getValuesAsStrings(nextIssue);
    }

    @Override
    @Nullable
    public String getPreviousValue() {
        return isEmpty(previousIssue) ? null : getStringFromValue(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(previousIssue, prototype));
    }

    @Override
    public Iterable<String> getPreviousValues() {
        return getValuesAsStrings(previousIssue);
    }

    /**
     * Empty means getValues returned null itself; an empty iterable is not treated as empty here.
     */
    protected boolean isEmpty(Entity issue) {
        return getValues(issue) == null;
    }

    protected Iterable<Object> getValues(Entity issue) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValues(issue, prototype);
    }

    /**
     * Each value is turned into text by the prototype's createStringFromValue rather than by the
     * renderer, so nullValueText does not apply to these strings.
     */
    protected Iterable<String> getValuesAsStrings(Entity issue) {
        return Sequence.fromIterable(getValues(issue)).select(new ISelector<Object, String>() {
            @Override
            public String select(Object it) {
                return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).createStringFromValue(it, prototype);
            }
        });
    }

    @Override
    @NotNull
    public String getFieldName() {
        return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    }

    @Override
    public boolean hasChanges() {
        // Only the single values from getValue are compared, through
        // CustomFieldPrototypeImpl.equals, not the whole value lists.
        return !CustomFieldPrototypeImpl.equals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(previousIssue, prototype), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(nextIssue, prototype));
    }

    @Override
    public String getCustomFieldChangePresenation() {
        StringBuilder sb = new StringBuilder();
        Iterable<Object> prevValues = getValues(previousIssue);
        Iterable<Object> nextValues = getValues(nextIssue);

        if (isMultivalue) {

            // Removed entities are dropped before sorting. The filter casts every value to Entity,
            // so this path expects entity values.
            prevValues = filterRemovedEntities(prevValues);
            nextValues = filterRemovedEntities(nextValues);

            // Single-value mode lets each merged value be rendered on its own; multi-value mode is
            // restored once the merge is done.
            valueRenderer.setMultiValue(false);
            Iterator<Object> prevIt = Sequence.fromIterable(cfType.sortValues(prevValues)).iterator();
            Iterator<Object> nextIt = Sequence.fromIterable(cfType.sortValues(nextValues)).iterator();
            String cssClass = null;
            Object prev = (prevIt.hasNext() ? prevIt.next() : null);
            Object next = (nextIt.hasNext() ? nextIt.next() : null);

            // merge both sorted value lists, marking each value as removed, added or unchanged
            boolean first = true;
            // Example: sorted prev [A, B, D] and next [B, C] give A removed, then B unchanged
            // (both iterators advance), then C added, after which next is exhausted and the tail
            // step marks D removed.
            while (prev != null && next != null) {
                int comparisonResult = cfType.compare(prev, next);
                Object valueToAdd;
                if (comparisonResult < 0) {
                    cssClass = "removed-value";
                    valueToAdd = prev;
                    prev = getNext(prevIt);
                } else if (comparisonResult > 0) {
                    cssClass = "added-value";
                    valueToAdd = next;
                    next = getNext(nextIt);
                } else {
                    cssClass = "unchaged-value";
                    valueToAdd = prev;
                    next = getNext(nextIt);
                    prev = getNext(prevIt);
                }
                first = appendBuilder(sb, cssClass, valueToAdd, first);
            }
            // At most one side can still hold a value here. That value has already been taken from
            // its iterator, so it is appended first, and the rest of the same iterator follows
            // with the same class.
            Iterator<Object> tailIt = null;
            if (prev == null && next != null) {
                cssClass = "added-value";
                tailIt = nextIt;
                first = appendBuilder(sb, cssClass, next, first);
            } else if (next == null && prev != null) {
                cssClass = "removed-value";
                tailIt = prevIt;
                first = appendBuilder(sb, cssClass, prev, first);
            }
            if (tailIt != null) {
                while (tailIt.hasNext()) {
                    first = appendBuilder(sb, cssClass, tailIt.next(), first);
                }
            }

            valueRenderer.setMultiValue(true);
        } else {
            // Passing first=true for the old value makes appendBuilder add the arrow delimiter
            // after it, before the new value.
            appendBuilder(sb, "", Sequence.fromIterable(prevValues).first(), true);
            appendBuilder(sb, "", Sequence.fromIterable(nextValues).first(), false);
        }

        return sb.toString();
    }

    private Iterable<Object> filterRemovedEntities(Iterable<Object> values) {
        DnqUtils.getCurrentPersistentSession();
        return Sequence.fromIterable(values).where(new IWhereFilter<Object>() {
            @Override
            public boolean accept(Object it) {
                return !EntityOperations.isRemoved((Entity)it);
            }
        });
    }

    /**
     * Always returns false, so callers can write first = appendBuilder(...). In multi-value mode
     * every value after the first is preceded by a comma; in single-value mode only the first call
     * adds the arrow.
     */
    protected boolean appendBuilder(StringBuilder sb, String cssClass, Object valueToAdd, boolean first) {
        if (!first && isMultivalue) {
            sb.append(", ");
        }
        String presentation = getStringFromValue(valueToAdd);
        // A presentation equal to "<lost change>" gets the lightText style instead of the given
        // class. The text is HTML-escaped before it is wrapped in the span.
        String style = equalsNullSafe(presentation, "<lost change>") ? "lightText" : cssClass;
        sb.
                append("<span class=\"").
                append(style).
                append("\">").
                append(BaseHtmlStringUtil.html(presentation)).
                append("</span>");
        if (first && !isMultivalue) {
            sb.
                    append("<span class=\"").
                    append("value-delimiter").
                    append("\">").
                    append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        @Override
                        public void invoke(TBuilderContext builderContext) {
                            builderContext.appendIndent();
                            builderContext.append("&rarr;");
                            builderContext.appendNewLine();
                        }
                    }, false)).
                    append("</span>");
        }

        return false;
    }

    protected String getStringFromValue(Object value) {
        return valueRenderer.getPresentation(value, DetalizationLevel.FULL);
    }

    /**
     * Null signals an exhausted iterator; the merge loop and tail checks rely on it as the end
     * marker.
     */
    private Object getNext(Iterator<Object> it) {
        if (it.hasNext()) {
            return it.next();
        } else {
            return null;
        }
    }

    /**
     * A null left value equals only a null right value.
     */
    private static boolean equalsNullSafe(final Object left, final Object right) {
        return left != null ? left.equals(right) : left == right;
    }
}
