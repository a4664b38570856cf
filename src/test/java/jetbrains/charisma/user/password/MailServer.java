package jetbrains.charisma.user.password;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import javax.mail.internet.MimeMessage;
import java.net.ServerSocket;
import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;

/** Test helper: GreenMail on localhost (SMTP, POP3), with the program's mail settings pointing at its SMTP. */
public class MailServer {
  private static GreenMail mail;

  private static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    try {
      return s.getLocalPort();
    } finally {
      s.close();
    }
  }

  public static synchronized GreenMail get() throws Exception {
    if (mail == null) {
      mail = new GreenMail(new ServerSetup[]{new ServerSetup(freePort(), "localhost", "smtp"), new ServerSetup(freePort(), "localhost", "pop3")});
      mail.start();
      RunningProgram.Client c = RunningProgram.get().client().login("root", RunningProgram.PASSWORD);
      String answer = c.request("POST", "/rest/admin/setup?base-url=" + RunningProgram.get().url("") + "&enable-smtp=true&smtp-host=localhost&smtp-port=" + mail.getSmtp().getPort() + "&smtp-from=tracker@localhost", null, null);
      Assert.assertEquals(answer, 200, c.status);
    }
    return mail;
  }

  /** The first message to the address whose subject or body holds the text, waiting up to 20 s; null if none came. */
  public static MimeMessage await(String to, String text) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    do {
      for (MimeMessage m : get().getReceivedMessagesForDomain(to)) {
        if ((m.getSubject() + "\n" + GreenMailUtil.getBody(m)).contains(text)) {
          return m;
        }
      }
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
    return null;
  }
}
