package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

/**
 * Issue counts of the side bar's tags and saved searches. Asking for a count gives the last one
 * known ("?" before the first) and puts the folder in line to be counted again; the page's ticker
 * runs while folders wait, and each tick counts them (update) for the current user in the
 * component's project.
 */
public class WatchFolderCounts {

  private static final Period TICK = Period.seconds(1);

  private final TimerControlledObject timer;
  private final Entity project;
  private final Map<Entity, Integer> known = new HashMap<Entity, Integer>();
  private final Set<Entity> waiting = new LinkedHashSet<Entity>();

  public WatchFolderCounts(TimerControlledObject timer, Entity project) {
    this.timer = timer;
    this.project = project;
  }

  public String count(Entity watchFolder) {
    waiting.add(watchFolder);
    Integer count = known.get(watchFolder);
    return count == null ? "?" : String.valueOf(count);
  }

  /**
   * Counts the waiting folders and puts each new count into updated.
   */
  public void update(Map<Entity, Integer> updated) {
    Entity user = CurrentUserResidence.getResident();
    for (Entity watchFolder : new ArrayList<Entity>(waiting)) {
      waiting.remove(watchFolder);
      if (EntityOperations.isRemoved(watchFolder)) {
        known.remove(watchFolder);
        continue;
      }
      Iterable<Entity> issues = DnqUtils._instanceOf(watchFolder, "IssueTag") ?
          ((IssueTagImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueTag")).getIssues(user, project, watchFolder) :
          ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(watchFolder, "SavedQuery")).getIssues(user, project, watchFolder);
      int count = QueryOperations.getSize(issues);
      known.put(watchFolder, count);
      updated.put(watchFolder, count);
    }
  }

  /**
   * Starts the ticker while folders wait to be counted, stops it otherwise.
   */
  public void executeCommand() {
    if (waiting.isEmpty()) {
      timer.stop();
    } else {
      timer.start(TICK);
    }
  }
}
