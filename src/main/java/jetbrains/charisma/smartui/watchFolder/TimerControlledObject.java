package jetbrains.charisma.smartui.watchFolder;

import org.joda.time.Period;

/**
 * A ticker on the page that WatchFolderCounts starts while counts are still to come and stops when
 * all are there.
 */
public interface TimerControlledObject {

  void start(Period interval);

  void stop();
}
