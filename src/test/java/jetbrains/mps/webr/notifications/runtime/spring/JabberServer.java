/*
 * Starts an XMPP server once per JVM on a free local port, with TLS using a key pair made by
 * keytool, and creates two accounts. Root logs in with a Smack client that collects chat bodies,
 * and the program's Jabber settings are pointed at the server as tracker. get() must run before a
 * message is expected; await() polls the collected bodies.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.main.RunningProgram;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Assert;

/**
 * Test helper: Vysper on localhost (TLS with a key made at run time), accounts tracker@localhost
 * (the program's, which its Jabber settings point at) and root@localhost, whose chat messages are
 * collected.
 */
public class JabberServer {
  /**
   * Filled by Smack's listener thread and read by await(); both sides synchronize on the list
   * itself.
   */
  private static final List<String> received = new ArrayList<String>();
  /**
   * Non-null once the server has started, so later get() calls return at once.
   */
  private static XMPPServer server;

  public static synchronized void get() throws Exception {
    if (server != null) {
      return;
    }
    File keys = File.createTempFile("xmpp", ".jks");
    // The empty temporary file is deleted so that keytool creates the keystore at that path
    // itself.
    keys.delete();
    keys.deleteOnExit();
    // The certificate's subject alternative name is localhost, matching the host the clients
    // connect to; keytool's output goes to the test's console.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "xmpp", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    // keytool must exit with 0, or no keystore exists.
    Assert.assertEquals(0, keytool.waitFor());
    // the clients (the program's and the test's) trust the made certificate
    System.setProperty("javax.net.ssl.trustStore", keys.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    // Binds port 0 to get a free port, then closes the socket so the server can take that port.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    server = new XMPPServer("localhost");
    MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    // Both accounts live in the in-memory storage registry given to the server below.
    AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
    accounts.addUser(EntityImpl.parse("tracker@localhost"), "pw");
    accounts.addUser(EntityImpl.parse("root@localhost"), "pw");
    TCPEndpoint endpoint = new TCPEndpoint();
    endpoint.setPort(port);
    server.addEndpoint(endpoint);
    server.setStorageProviderRegistry(storage);
    // TLS uses the keystore just made, with the same store password.
    server.setTLSCertificateInfo(keys, "secret");
    server.start();
    XMPPTCPConnection root = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost("localhost").setPort(port).setUsernameAndPassword("root", "pw").build());
    // The listener receives message stanzas only, so the cast to Message holds.
    root.addAsyncStanzaListener(new StanzaListener() {
      public void processStanza(Stanza stanza) {
        synchronized (received) {
          // A body may be null; await() skips null bodies.
          received.add(((Message) stanza).getBody());
        }
      }
    }, StanzaTypeFilter.MESSAGE);
    // The listener is attached before connecting, so no message arriving after login is missed.
    root.connect().login();
    RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
    // The program logs in to the XMPP server as tracker with that account's password.
    String answer = c.request("POST", "/rest/admin/setup?base-url=" + RunningProgram.get().url("") + "&enable-jabber=true&jabber-server=localhost&jabber-port=" + port + "&jabber-login=tracker&jabber-password=pw", null, null);
    Assert.assertEquals(answer, 200, c.status);
  }

  /** The first message to root@localhost that holds the text, waiting up to 20 s; null if none came. */
  public static String await(String text) throws Exception {
    // Checks at least once, then again every 100 ms until the 20-second deadline.
    long end = System.currentTimeMillis() + 20000;
    do {
      synchronized (received) {
        for (String body : received) {
          // Null bodies are skipped.
          if (body != null && body.contains(text)) {
            return body;
          }
        }
      }
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
    return null;
  }
}
