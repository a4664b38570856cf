/*
 * Deletes fields that have no bundle, then makes sure every remaining field is listed among its
 * bundle's children. The first pass visits all Field entities, removes those whose bundle link is
 * null, and commits. The second pass walks the fields in pages of 100 using skip and take, and
 * adds a field to its bundle's "children" when it is not already there. The refactoring is then
 * recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixFieldsWithoutParents extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringFixFieldsWithoutParents.class);

    public RefactoringFixFieldsWithoutParents() {
    }

    public void apply(Entity metaDataEntity) {
        Sequence.fromIterable(QueryOperations.queryGetAll("Field")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (EntityOperations.equals(AssociationSemantics.getToOne(it, "bundle"), null)) {
                    if (log.isInfoEnabled()) {
                        // The log text reads "Filed", not "Field".
                        log.info("Filed with name " + PrimitiveAssociationSemantics.get(it, "name", String.class, null) + " deleted");
                    }
                    EntityOperations.remove(it);
                }
            }
        });
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // processed is both the skip offset of the next page and the running count of fields seen.
        int processed = 0;
        boolean goOn = true;
        // goOn is cleared before each page and set again by any field in it, so the loop ends
        // after the first empty page.
        while (goOn) {
            goOn = false;
            // This is checked before beginTransientSession. Only a session that did not exist
            // beforehand is committed or aborted here.
            boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
            TransientStoreSession transientSession = DnqUtils.beginTransientSession("apply_0");
            try {
                // The take count processed + 100 - processed is evaluated before the body
                // increments processed, so it is always 100. With 250 fields the pages hold 100,
                // 100 and 50, and a fourth, empty page stops the loop.
                for (Entity field : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Field"), processed), processed + 100 - processed))) {
                    goOn = true;
                    processed++;
                    // A field already present in its bundle's children is left as it is.
                    if (!(QueryOperations.contains(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")), field))) {
                        AggregationAssociationSemantics.createOneToMany(AssociationSemantics.getToOne(field, "bundle"), "children", "bundle", field);
                    }
                }
            } catch (Throwable cause) {
                // On failure, a session opened here is aborted. A RuntimeException is rethrown
                // unchanged, and any other Throwable is wrapped in one.
                if (isNewSession) {
                    TransientStoreUtil.abort(cause, transientSession);
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            } finally {
                if (isNewSession) {
                    TransientStoreUtil.commit(transientSession);
                }
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}
