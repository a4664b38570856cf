/*
 * Makes a backup fail by pointing the store's backup path at an ordinary file, runs the backup
 * task directly, and waits for the status mail through the MailServer helper. The first session
 * gives root an email and adds root to the backup config's notified users. The second session
 * swaps the path only for the run and puts it back in finally. The recipient must be stored before
 * the task runs, or no one is notified.
 */
package jetbrains.charisma.notificationTemplates;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.io.File;
import javax.mail.internet.MimeMessage;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.persistent.AdministrativeTasks_CronDatabaseBackup_Then;
import jetbrains.charisma.user.password.MailServer;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.junit.Assert;
import org.junit.Test;

/** A backup that fails mails its status to the users the backup settings name. */
public class BackupStatusTest {
  @Test
  public void failedBackupIsMailedToNotifiedUsers() throws Exception {
    // MailServer.get is called before any mail is sent, so the receiving side is in place.
    MailServer.get();
    // A regular temp file: no folder can be made at that path, which gives the failure the mail
    // reports.
    final File notAFolder = File.createTempFile("backup", ".txt");
    notAFolder.deleteOnExit();
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        PrimitiveAssociationSemantics.set(root, "email", "root@localhost", String.class);
        DirectedAssociationSemantics.createToMany((Entity) ServiceLocator.getBean("databaseBackupConfig"), "notifiedUsers", root);
        return null;
      }
    });
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore");
        String path = store.getBackupPath();
        store.setBackupPath(notAFolder.getPath());
        try {
          // Runs the scheduled backup task's body at once, inside this session, instead of waiting
          // for its schedule.
          new AdministrativeTasks_CronDatabaseBackup_Then(null).run(null, null);
        } finally {
          store.setBackupPath(path);
        }
        return null;
      }
    });
    // Waits for a mail to root with the backup status subject. A null result fails the next
    // assertion.
    MimeMessage status = MailServer.await("root@localhost", "Database backup status");
    Assert.assertNotNull("no backup status mail", status);
    Assert.assertTrue(GreenMailUtil.getBody(status), GreenMailUtil.getBody(status).contains("Can't create backup folder"));
  }
}
