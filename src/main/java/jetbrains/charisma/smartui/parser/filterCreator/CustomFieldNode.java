/*
 * Category keyword node for a custom field, whose field wraps a CustomFieldPrototype entity. It
 * adds permission checks for the current user against the project custom fields of that prototype.
 * Read access needs one readable project field in any context project, and write access needs
 * every selected project to be writable. The static findKeyWord locates the node for a prototype
 * in the "CATEGORY" tree by the prototype's lowercased name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldNode extends BaseFieldNode {

    public CustomFieldNode(CategorizedCustomField field, FieldAlias alias) {
        super(field, alias);
    }

    @Override
    public CategorizedCustomField getCategory() {
        // The constructor accepts only CategorizedCustomField, so this cast holds.
        return (CategorizedCustomField) super.getCategory();
    }

    /**
     * True when at least one read-permitted project custom field of this prototype belongs to a
     * context project, or when the context is empty and any such field exists. For example,
     * context {A} with permitted fields in B and A gives true, and with B alone gives false.
     */
    public boolean isReadAccessibleInProjects(Context.Activity activity, final Iterable<Entity> contextProjects) {
        Entity prototype = getCategory().getCustomFieldPrototype();
        UserImpl current = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
        Iterable<Entity> readPermittedCustomFields = current.getReadPermittedProjectCustomFields(false, prototype, CurrentUserResidence.getResident());
        return !QueryOperations.isEmpty(Sequence.fromIterable(readPermittedCustomFields).where(new IWhereFilter<Entity>() {
            @Override
            public boolean accept(Entity it) {
                return QueryOperations.isEmpty(contextProjects) || QueryOperations.contains(contextProjects, AssociationSemantics.getToOne(it, "project"));
            }
        }));
    }

    /**
     * Gathers the projects of all write-permitted project custom fields of this prototype and
     * requires them to include every selected project. For example, selected {A, B} with permitted
     * {A} gives false.
     */
    public boolean isWriteAccessibleInProjects(Context context) {
        Entity prototype = getCategory().getCustomFieldPrototype();
        Set<Entity> contextProjects = context.getSelectedProjects();
        UserImpl current = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
        Iterable<Entity> writePermittedCustomFields = current.getWritePermittedProjectCustomFields(false, prototype, CurrentUserResidence.getResident());
        // A set removes duplicate projects that come from several permitted fields.
        Set<Entity> permittedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), Sequence.fromIterable(writePermittedCustomFields).select(new ISelector<Entity, Entity>() {
            @Override
            public Entity select(Entity it) {
                return AssociationSemantics.getToOne(it, "project");
            }
        }));
        return SetSequence.fromSet(permittedProjects).containsSequence(SetSequence.fromSet(contextProjects));
    }

    /**
     * Returns null when the prototype has no name, and the lookup walks the name only, not the
     * aliases.
     */
    public static CustomFieldNode findKeyWord(final KeyWordBundle keyWordBundle, final Entity customFieldPrototype) {
        final String customFieldName = (String) PrimitiveAssociationSemantics.get(customFieldPrototype, "name", String.class, null);
        if (customFieldName == null) {
            return null;
        }
        final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
            @Override
            public boolean matches(BaseFieldNode v) {
                boolean m = false;
                if (v instanceof CustomFieldNode) {
                    CustomFieldNode customFieldNode = (CustomFieldNode) v;
                    // Several nodes may share the name path, so the match is made on prototype
                    // identity.
                    m = EntityOperations.equals(customFieldNode.getCategory().getCustomFieldPrototype(), customFieldPrototype);
                }
                return m;
            }
        };
        final CustomFieldNode result = keyWordBundle.read("CATEGORY", new _FunctionTypes._return_P1_E0<CustomFieldNode, PrefixIterable>() {
            @Override
            public CustomFieldNode invoke(PrefixIterable prefixTree) {
                PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
                BaseFieldNode result = null;
                if(iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(customFieldName)))) {
                    result = (BaseFieldNode) Sequence.fromIterable(iterator.getValues(predicate)).first();
                }
                // The predicate admits only CustomFieldNodes, so this cast holds, and null passes
                // through unchanged.
                return (CustomFieldNode) result;
            }
        });
        return result;
    }
}
