/*
 * Wraps a Runnable as a job whose state moves from QUEUED to EXECUTING and then to FINISHED or
 * ERROR, so other threads can poll its progress.
 */
package jetbrains.charisma.persistent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserActionJob extends CharismaJob {

  protected static Log log = LogFactory.getLog(UserActionJob.class);

  public static enum State {
    QUEUED,
    EXECUTING,
    ERROR,
    FINISHED
  }

  /**
   * Volatile so that polling threads see the writes made by the processor thread.
   */
  private volatile State state = State.QUEUED;

  private final Runnable action;

  public UserActionJob(Runnable action, Object id) {
    super(id);
    this.action = action;
  }

  @Override
  protected final void execute() throws Throwable {
    this.state = State.EXECUTING;
    try {
      action.run();
      this.state = State.FINISHED;
    } catch (Throwable t) {
      // The throwable is logged and swallowed, so execute returns normally and failure shows only
      // through the state.
      this.state = State.ERROR;
      if (log.isErrorEnabled()) {
        log.error("Exception on executing user action ", t);
      }
    }
  }

  public State getState() {
    return state;
  }
}
