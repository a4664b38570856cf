/*
 * Walks all User entities in pages of 100 and calls recountReporterProperty on each user. It logs
 * progress and does an intermediate commit after every page. The loop stops at the first page that
 * returns no users, and the refactoring is then recorded as applied and committed.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringReporter extends Refactoring {
  /**
   * Shared logger for this class, used for progress at info level.
   */
  protected static Log log = LogFactory.getLog(RefactoringReporter.class);

  public void apply(Entity applicationMetaData) {
    boolean goOn = true;
    int from = 0;
    int step = 100;
    while (goOn) {
      goOn = false;

      // Skips `from` users and takes the next page. The expression from + step - from always
      // equals step (100), so for example the second page skips 100 and takes 100.
      Iterable<Entity> users = QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("User"), from), from + step - from);
      for (final Entity user : Sequence.fromIterable(users)) {
        // Any user in the page keeps the loop going, so only an empty page ends it.
        goOn = true;
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).recountReporterProperty(user);
      }
      from += step;
      // The logged figure is the offset after the page. For 250 users the messages read 100, 200,
      // 300, and then 400 for the final empty page.
      if (log.isInfoEnabled()) {
        log.info(getName() + " Processed " + from + " users");
      }
      // Commits after each page, including the last, empty one.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}
