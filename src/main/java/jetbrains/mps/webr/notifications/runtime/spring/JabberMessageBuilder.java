package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;

/**
 * Puts one Jabber message together and sends it through a JabberService. The adapter is told how
 * it ended (without one given, the base adapter logs it), so a failed send stops no other work.
 */
public class JabberMessageBuilder {
  private final JabberSendAdapter adapter;
  private JabberService service;
  private final List<String> to = new ArrayList<String>();
  private String text;

  public JabberMessageBuilder() {
    this(new JabberSendAdapter());
  }

  public JabberMessageBuilder(JabberSendAdapter adapter) {
    this.adapter = adapter;
  }

  public void setService(JabberService service) {
    this.service = service;
  }

  /**
   * The display name is not part of a chat message and is ignored.
   */
  public void addTo(String account, String name) {
    if (account != null && account.trim().length() > 0) {
      to.add(account.trim());
    }
  }

  /**
   * Chat messages are plain text, so HTML is turned into text.
   */
  public void setText(String text, boolean html) {
    this.text = html ? PlainTextUtil.toPlainText(text) : text;
  }

  public void send() {
    if (service == null) {
      throw new IllegalStateException("No jabber service set");
    }
    String[] recipients = to.toArray(new String[to.size()]);
    try {
      if (recipients.length == 0) {
        throw new IllegalArgumentException("Jabber message has no recipients");
      }
      service.send(to, text == null ? "" : text);
    } catch (Exception e) {
      if (adapter == null) {
        throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
      }
      adapter.error(e);
      return;
    }
    if (adapter != null) {
      adapter.ok(recipients);
    }
  }
}
