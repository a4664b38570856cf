/*
 * Sends one text to a list of accounts over XMPP with Smack. send requires a host, splits the user
 * into login and domain, builds the connection settings, then connects, logs in, sends one chat
 * stanza per account and disconnects in finally. The setters supply the server settings and must
 * be called before send.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Sends chat messages from the configured account over XMPP with the Smack client: one
 * connection per send, closed afterwards. TLS is used when the server offers it.
 */
public class JabberServiceImpl implements JabberService {
  private static final Log log = LogFactory.getLog(JabberServiceImpl.class);
  private static final int DEFAULT_PORT = 5222;

  private String host;
  private int port;
  private String user;
  private String password;

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Either a bare login, whose domain is then the host, or a full "login@domain".
   */
  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void send(List<String> to, String text) throws Exception {
    if (host == null || host.length() == 0) {
      throw new IllegalStateException("Jabber server is not configured");
    }
    String login = user == null ? "" : user;
    String domain = host;
    int at = login.indexOf('@');
    if (at >= 0) {
      domain = login.substring(at + 1);
      login = login.substring(0, at);
    }
    // A port of zero or less, as when setPort is never called, falls back to 5222. No presence is
    // sent.
    XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
        .setXmppDomain(domain)
        .setHost(host)
        .setPort(port > 0 ? port : DEFAULT_PORT)
        .setUsernameAndPassword(login, password)
        .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
        .setSendPresence(false)
        .build();
    XMPPTCPConnection connection = new XMPPTCPConnection(config);
    try {
      connection.connect();
      connection.login();
      // All stanzas go over the one connection; a malformed account makes JidCreate throw, which
      // ends the loop, so later accounts get nothing.
      for (String account : to) {
        Message message = connection.getStanzaFactory().buildMessageStanza()
            .to(JidCreate.entityBareFrom(account))
            .ofType(Message.Type.chat)
            .setBody(text)
            .build();
        connection.sendStanza(message);
      }
      if (log.isDebugEnabled()) {
        log.debug("Jabber message sent to " + to);
      }
    } finally {
      // Runs even when connect, login or a send fails.
      connection.disconnect();
    }
  }
}
