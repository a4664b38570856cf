/*
 * Drops links from projects to issues that have no creation time. Each Project is visited, and
 * each Issue in its "issues" collection is checked. When an issue's "created" value compares equal
 * to null, the link is deleted through the transientEntityStore bean's deleteLinkRefactoring. A
 * count is logged for every project, and the refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixLinksToDeletedIssues extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringFixLinksToDeletedIssues.class);

    public RefactoringFixLinksToDeletedIssues() {
    }

    public void apply(Entity metaDataEntity) {
        Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity p) {
                // The count restarts at zero for each project.
                int badLinks = 0;
                for (Entity i : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues"))) {
                    // An issue counts as bad when its "created" timestamp, compared with
                    // CompareType.EQ against null at millisecond precision, matches.
                    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(i, "created", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
                        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinkRefactoring(p, "issues", i);
                        // The count covers only links removed through deleteLinkRefactoring, not
                        // issues removed in any other way.
                        badLinks++;
                    }
                }
                // Every project is logged, including those with zero bad links.
                if (log.isInfoEnabled()) {
                    log.info("Project " + PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>") + " has " + badLinks + " bad links.");
                }
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}
