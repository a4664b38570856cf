/*
 * Fetches mail for the mailbox fact named ms, synchronously on the calling thread, through
 * MailboxImpl.process. Any Throwable is caught and logged together with the mailbox URL from
 * getUrl, and is not rethrown.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailboxIntegration_fetchEmailsFromMailbox_Then implements Then {
  protected static Log log = LogFactory.getLog(MailboxIntegration_fetchEmailsFromMailbox_Then.class);
  Rule rule;

  public MailboxIntegration_fetchEmailsFromMailbox_Then(Rule rule) {
    this.rule = rule;
  }

  /**
   * The fact is cast to a Mailbox entity and its registered MailboxImpl is looked up on each call;
   * if another fetch already holds the mailbox, process returns without work.
   */
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {

    try {
      ((MailboxImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"), "Mailbox")).process(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Error while processing MailServer [" + ((MailboxImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"), "Mailbox")).getUrl(DnqUtils.cast(namedFacts.get("ms"), "Mailbox")) + "]", e);
      }
    }
  }

  public Rule getRule() {
    return rule;
  }
}
