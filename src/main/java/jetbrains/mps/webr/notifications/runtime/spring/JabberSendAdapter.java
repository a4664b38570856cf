package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Told how sending a Jabber message ended. The base logs; callers override to report to the user.
 */
public class JabberSendAdapter {
  protected static Log log = LogFactory.getLog(JabberSendAdapter.class);

  public void ok(String[] to) {
    if (log.isDebugEnabled()) {
      log.debug("Jabber message sent to " + Arrays.toString(to));
    }
  }

  public void error(Exception exception) {
    if (log.isErrorEnabled()) {
      log.error("Can't send jabber message", exception);
    }
  }
}
