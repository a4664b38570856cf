/*
 * Moves the text of each EnumField from its "value" property to "name". It then re-links the
 * children of three bundle types under the common "children" and "bundle" aggregation links, and
 * finally records the refactoring as applied.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.GetAll;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameValuePropertyToNameProperty extends Refactoring {

    @Override
    public void apply(Entity entity) {
        Iterable<Entity> enumFields = QueryOperations.queryGetAll("EnumField");
        for (Entity enumField : Sequence.fromIterable(enumFields).toListSequence()) {
            String value = (String) PrimitiveAssociationSemantics.get(enumField, "value", String.class, null);
            // Entities with no value are left untouched. Otherwise the value is copied to name and
            // then cleared.
            if (value != null) {
                PrimitiveAssociationSemantics.set(enumField, "name", value, String.class);
                PrimitiveAssociationSemantics.set(enumField, "value", null);
            }
        }

        renameBundleLinks("StatesBundle", "State", "stateBundle", "states");
        renameBundleLinks("EnumFieldsBundle", "EnumField", "parent", "children");
        renameBundleLinks("ProjectVersionsBundle", "ProjectVersion", "bundle", "versions");

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
    }

    /**
     * The new link names are always "children" for parent to child and "bundle" for child to
     * parent. Only the old parent-to-children link is used to find the children. For StatesBundle,
     * the children found through "states" are linked back through "children" and "bundle".
     */
    private void renameBundleLinks(String parentClass, String childClass, String oldChildrenToParentLink, String oldParentToChildrenLink) {
        renameParentToChildAssociation(parentClass, childClass, oldParentToChildrenLink, "children", oldChildrenToParentLink, "bundle");
    }

    private void renameParentToChildAssociation(String parentClass, String childClass, String oldParentToChildLink, String newParentToChildLink, String oldChildToParentLink, String newChildToParentLink) {
        Iterable<Entity> bundles = QueryOperations.queryGetAll(parentClass);
        for (Entity parent : Sequence.fromIterable(bundles).toListSequence()) {
            // The children are read through the old link and typed as childClass. They are copied
            // into a list before any of them is re-linked.
            for (Entity child : Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator(childClass, AssociationSemantics.getToMany(parent, oldParentToChildLink)), childClass, new GetAll())).toListSequence()) {
                AggregationAssociationSemantics.setManyToOne(parent, newParentToChildLink, newChildToParentLink, child);
            }
        }
    }
}
