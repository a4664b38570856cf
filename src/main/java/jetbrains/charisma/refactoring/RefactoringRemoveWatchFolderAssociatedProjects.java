/*
 * Processes watch folders through doUnit. The callback empties at most `amount` folders'
 * associatedProjects and recomputes each folder's name via WatchFolderImpl.fixName. It returns how
 * many folders it touched, and the refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * NB! This is not true refactoring in usual sense.
 * This one removes old data from WatchFolders.
 */
public class RefactoringRemoveWatchFolderAssociatedProjects extends Refactoring {
  public void apply(Entity applicationMetaData) {
    // The "%d" in the message is filled with the count that the callback returns.
    doUnit("Processed %d watch-folders", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        // Selects only the folders whose associatedProjects link is set, so folders that are
        // already empty are never picked up.
        Iterable<Entity> wfs = QueryOperations.query(null, "WatchFolder", new LinkNotNull("associatedProjects"));
        // Caps the batch at amount folders and turns it into a list before any changes are made.
        wfs = Sequence.fromIterable(QueryOperations.take(wfs, amount)).toListSequence();
        for (Entity wf : Sequence.fromIterable(wfs)) {
          // The link is cleared at the association level and then deleted again through the store
          // before fixName runs on the folder.
          DirectedAssociationSemantics.clearToMany(wf, "associatedProjects");
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(wf, "associatedProjects");
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(wf, "WatchFolder")).fixName(wf);
        }
        // Number of folders handled in this batch; 0 when no folder still has associatedProjects.
        return QueryOperations.getSize(wfs);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
