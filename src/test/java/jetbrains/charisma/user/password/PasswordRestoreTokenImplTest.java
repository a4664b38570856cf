/*
 * Checks that password-restore instructions are mailed to the user. MailServer.get() points the
 * program's mail settings at GreenMail; root then gets an address on localhost, and a restore
 * token is created, committed and sent. The test waits up to 20 seconds for the mail and checks
 * its recipient and the link in its body.
 */
package jetbrains.charisma.user.password;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.mail.internet.MimeMessage;
import jetbrains.charisma.main.InProgram;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** The password-reset mail reaches the user's address on GreenMail. */
public class PasswordRestoreTokenImplTest {
  @Test
  public void restoreInstructionsArrive() throws Exception {
    // Mail settings must point at GreenMail before anything is sent.
    MailServer.get();
    // A one-element array lets the anonymous class pass the token value out.
    final String[] id = new String[1];
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        PrimitiveAssociationSemantics.set(root, "email", "root@localhost", String.class);
        Entity token = PasswordRestoreTokenImpl.constructor(root);
        id[0] = PrimitiveAssociationSemantics.get(token, "token", String.class, null);
        // The token is committed before sending, so the link refers to a stored token.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(token, "PasswordRestoreToken")).sendPasswordRestoreInstructions(token);
        return null;
      }
    });
    MimeMessage letter = MailServer.await("root@localhost", "Restore Password Instructions");
    Assert.assertNotNull("no restore mail", letter);
    // Strips any display name around the angle brackets and keeps only the address.
    Assert.assertEquals("root@localhost", letter.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
    String body = GreenMailUtil.getBody(letter);
    // The body must link to /ChangePassword with this token's value.
    Assert.assertTrue(body, body.contains("/ChangePassword?user=") && body.contains("tokenId=" + id[0]));
  }
}
