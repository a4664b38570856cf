/*
 * Marks PredefinedField.BY as visible in every PropertyVisibility entity, in packets. apply gives
 * doUnit a callback that receives a packet size. The callback reads the next packet after the
 * entities already handled, calls setVisible(it, true) on PredefinedField.BY for each one, and
 * returns how many it handled. The refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixReporterVisibility extends Refactoring {

    public RefactoringFixReporterVisibility() {
    }

    public void apply(Entity metaDataEntity) {
        // The offset lives in a Wrappers box so the anonymous callback can advance it between
        // calls.
        final Wrappers._int processed = new Wrappers._int(0);
        doUnit("show reporter for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer packetSize) {
                // The list is materialised before the visitor runs. With processed at 200 and a
                // packet size of 100, it holds entities 200 to 299.
                List<Entity> propertyVisibilities = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("PropertyVisibility"), processed.value), packetSize)).toListSequence();
                ListSequence.fromList(propertyVisibilities).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        PredefinedField.BY.setVisible(it, true);
                    }
                });
                // The offset grows by the actual count, so a short last packet moves it only as
                // far as the entities that exist.
                processed.value += QueryOperations.getSize(propertyVisibilities);
                return QueryOperations.getSize(propertyVisibilities);
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}
