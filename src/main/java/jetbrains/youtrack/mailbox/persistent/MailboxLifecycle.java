package jetbrains.youtrack.mailbox.persistent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.exodus.database.Entity;

/**
 * Thread-safe per-mailbox state: absent, FETCHING, or CANCELING. Every state change is a single
 * atomic map operation.
 */
public class MailboxLifecycle {
  public MailboxLifecycle() {
  }

  /**
   * Keeps current status for each mailbox
   * Absence of entity means it's not started yet or already finished
   */
  private ConcurrentMap<Entity, State> mailboxes = new ConcurrentHashMap<Entity, State>();

  /**
   * Try to start mailbox if it's not already running
   *
   * @return
   *     false if mailbox is already running
   *     true if it was inactive and now it's started
   */
  public boolean startIfNotRunning(final Entity mailbox) {
    return mailboxes.putIfAbsent(mailbox, State.FETCHING) == null;
  }

  /**
   * Request cancel current fetching process
   *
   * @return
   *     false if mailbox isn't fetching
   *     true if it was fetching and now it's canceling
   */
  public boolean cancel(final Entity mailbox) {
    // Changes state only from FETCHING. An idle mailbox, or one already canceling, returns false
    // and stays as it is.
    return mailboxes.replace(mailbox, State.FETCHING, State.CANCELING);
  }

  /**
   * Set mailbox to the inactive state
   */
  public void finish(Entity mailbox) {
    // Removes any state, including CANCELING, so the next start succeeds.
    mailboxes.remove(mailbox);
  }

  /**
   * Check whether cancel of the mailbox is requested
   */
  public boolean isCanceling(Entity mailbox) {
    return equal(mailboxes.get(mailbox), State.CANCELING);
  }

  /**
   * Check whether mailbox is active
   */
  public boolean isRunning(Entity mailbox) {
    return mailboxes.containsKey(mailbox);
  }

  /**
   * Returns current mailbox's status
   */
  public String getStatus(Entity mailbox) {
    State state = mailboxes.get(mailbox);
    return state != null ? state.status : null;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a state.
   */
  private static boolean equal(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Each state carries a readable status text, returned by getStatus.
   */
  public enum State {
    FETCHING("Fetching"),
    CANCELING("Canceling");

    private String status;

    State(String status) {
      this.status = status;
    }
  }
}
