package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.List;

/**
 * Delivers Jabber (XMPP) chat messages.
 */
public interface JabberService {
  /**
   * Sends the text to every account (bare JIDs such as "user@example.com").
   */
  void send(List<String> to, String text) throws Exception;
}
