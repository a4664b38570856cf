/*
 * Removes project custom fields whose prototype link is null from the collections that still point
 * at them, in two passes. The first pass visits each Project and drops such fields from its
 * "fields" collection, logging a count per project. The second pass visits each
 * CustomFieldPrototype and removes such fields from its "instances". A shared flag, reset between
 * the passes, records whether a pass removed anything, so each pass logs a summary only when it
 * found nothing. The refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixLinksToDeletedFields extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringFixLinksToDeletedFields.class);

    public RefactoringFixLinksToDeletedFields() {
    }

    public void apply(Entity metaDataEntity) {
        // The flag is held in a Wrappers box because the anonymous visitors can only capture final
        // locals and must still change the value.
        final Wrappers._boolean noLinksToCorruptedFieldsDetected = new Wrappers._boolean(true);
        Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity proj) {
                // The count starts at zero for each project, so the log line reports that project
                // only.
                int badLinks = 0;
                for (Entity field : new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(proj, "fields"))) {
                    if (EntityOperations.equals(AssociationSemantics.getToOne(field, "prototype"), null)) {
                        // Only the link from the project's fields collection is removed. This code
                        // does not delete the field entity itself.
                        DirectedAssociationSemantics.removeToMany(proj, "fields", field);
                        noLinksToCorruptedFieldsDetected.value = false;
                        badLinks++;
                    }
                }
                // Nothing is logged for a project without bad links. The overall summary below
                // covers that case.
                if (badLinks > 0) {
                    if (log.isInfoEnabled()) {
                        log.info("Project " + PrimitiveAssociationSemantics.get(proj, "name", String.class, "<undefined>") + " has " + badLinks + " links to corrupted custom fields.");
                    }
                }
            }
        });
        // The flag is still true only if no project lost a link in the first pass.
        if (noLinksToCorruptedFieldsDetected.value) {
            if (log.isInfoEnabled()) {
                log.info("Projects have no links to corrupted custom fields.");
            }
        }
        // Resetting the flag makes the second summary depend only on the prototype pass.
        noLinksToCorruptedFieldsDetected.value = true;
        Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity prot) {
                int badLinks = 0;
                // A prototype can list an instance in "instances" while that instance's own
                // prototype link is null. Such instances are the ones removed.
                for (Entity field : new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(prot, "instances"))) {
                    if (EntityOperations.equals(AssociationSemantics.getToOne(field, "prototype"), null)) {
                        // The removal names both ends, "instances" and "prototype", unlike the
                        // directed removal in the first pass.
                        UndirectedAssociationSemantics.removeOneToMany(prot, "instances", "prototype", field);
                        noLinksToCorruptedFieldsDetected.value = false;
                        badLinks++;
                    }
                }
                if (badLinks > 0) {
                    if (log.isInfoEnabled()) {
                        // The prototype is named with getNameWithId from its persistent class.
                        log.info("Prototype \"" + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prot, "CustomFieldPrototype")).getNameWithId(prot) + "\" has " + badLinks + " links to corrupted custom fields.");
                    }
                }
            }
        });
        if (noLinksToCorruptedFieldsDetected.value) {
            if (log.isInfoEnabled()) {
                log.info("CustomFieldPrototypes have no links to corrupted custom fields.");
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}
