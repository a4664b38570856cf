/*
 * Represents one field keyword under one of its aliases, as stored in the keyword bundle's
 * "CATEGORY" prefix tree. A node builds completion suggestions that insert the alias and highlight
 * the whole matched text from offset zero. Equality and hashing use only the field, so nodes for
 * the same field under different aliases are equal. The static findKeyWord walks the tree along
 * the lowercased alias text and picks the first stored node whose alias equals the requested one.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

public class BaseFieldNode implements Suggestable {

    private BaseField field;
    private FieldAlias alias;

    public boolean expired;

    public BaseFieldNode(BaseField field, FieldAlias alias) {
        this.field = field;
        this.alias = alias;
    }

    @Override
    public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
        // The description is "by " followed by the field's presentation text.
        return getSuggestion(matching, completionStart, completionEnd, "by " + field.getPresentation());
    }

    public Suggestion getSuggestion(String matching, int completionStart, int completionEnd, String description) {
        return new Suggestion(
                alias.getAlias(),
                description,
                completionStart,
                completionEnd,
                0,
                matching.length(),
                SuggestionType.CATEGORY_NAME
        );
    }

    public BaseField getCategory() {
        return field;
    }

    public FieldAlias getCategoryAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof BaseFieldNode)) {
            return false;
        }

        BaseFieldNode that = (BaseFieldNode) o;
        // The alias is ignored here, so this matches hashCode, which is also field-only.
        return field.equals(that.field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String getName() {
        return alias.getAlias();
    }

    public static BaseFieldNode findKeyWord(final KeyWordBundle keyWordBundle, final FieldAlias categoryAlias) {
        final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
            @Override
            public boolean matches(BaseFieldNode v) {
                return equalOrBothNull(categoryAlias, v.getCategoryAlias());
            }
        };
        // The bundle hands the "CATEGORY" prefix tree to this function and returns whatever it
        // returns.
        final BaseFieldNode result = keyWordBundle.read("CATEGORY", new _FunctionTypes._return_P1_E0<BaseFieldNode, PrefixIterable>() {
            @Override
            public BaseFieldNode invoke(PrefixIterable prefixTree) {
                PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
                BaseFieldNode result = null;
                // move fails when the lowercased alias is not a path in the tree, leaving the
                // result null.
                if (iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(categoryAlias.getAlias())))) {
                    // Several nodes can sit under one path, so the predicate narrows them to those
                    // with an equal alias.
                    result = Sequence.fromIterable(iterator.getValues(predicate)).first();
                }
                return result;
            }
        });
        return result;
    }

    /**
     * True when both are null or left.equals(right).
     */
    private static boolean equalOrBothNull(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }
}
