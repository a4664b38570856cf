/*
 * Renumbers the builds of every builds bundle by assembly date. For each bundle, its elements are
 * queried as Build entities sorted on assembleDate, and each build gets an ordinal counting up
 * from 0. The session is committed after each bundle, and a line is logged for each non-empty one.
 * Finally the refactoring is recorded as applied in the metadata and committed.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixBuildOrdinals extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringFixBuildOrdinals.class);

    public RefactoringFixBuildOrdinals() {
    }

    @Override
    public void apply(Entity metaData) {
        // The bundles are copied into a list first, so the loop walks a fixed set while the
        // per-bundle commits below take place.
        Iterable<Entity> bundles = Sequence.fromIterable(QueryOperations.queryGetAll("BuildsBundle")).toListSequence();
        for (Entity bundle : Sequence.fromIterable(bundles)) {
            // Ordinals restart for each bundle: a bundle with three builds gets 0, 1 and 2,
            // whatever any other bundle holds.
            int ordinal = 0;
            final List<Entity> builds = Sequence.fromIterable(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new SortByProperty(null, "assembleDate", true))).toListSequence();
            for (final Entity build : ListSequence.fromList(builds)) {
                PrimitiveAssociationSemantics.set(build, "ordinal", Integer.valueOf(ordinal++), Integer.class);
            }
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            // Empty bundles are still committed but produce no log line.
            if (!(QueryOperations.isEmpty(builds)) && log.isInfoEnabled()) {
                log.info(String.format(("Set ordinal for %d builds in bundle %s"), Integer.valueOf(QueryOperations.getSize(builds)), (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)));
            }
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
