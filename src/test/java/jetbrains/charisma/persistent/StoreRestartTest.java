/*
 * Commits a comment to issue 1 and saves the running store. It then copies the store's top-level
 * files, leaving out ".tmp" files, into a temporary folder. It starts a new JVM that runs this
 * class's main on that folder and checks what the new JVM prints. main opens a store on the folder
 * and prints the project name, issue 1's summary and the text of each comment whose issue link
 * points back at issue 1. It then aborts the session, closes the store and exits with status 0.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;
import java.io.File;
import java.nio.file.Files;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

/** What the program commits is read back by a store opened again on its saved folder, in a new JVM. */
public class StoreRestartTest {
  @Test
  public void committedDataIsReadBackAfterRestart() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(1);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment("Kept over a restart.", issue);
        return null;
      }
    });
    PersistentEntityStoreImpl running = (PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore");
    // The save writes the committed data to the store's files before they are copied.
    running.save();
    File folder = Files.createTempDirectory("tracker-db").toFile();
    // the store's own files only, as its backup takes them: the text index under it and a save's .tmp may be written meanwhile
    FileUtils.copyDirectory(new File(running.getLocation()), folder, FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".tmp"))));
    // The child JVM uses the same Java home and class path, and receives the copied folder as
    // args[0]. Error output is merged into standard output, so a failure shows up in the assertion
    // message.
    Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), StoreRestartTest.class.getName(), folder.getPath()).redirectErrorStream(true).start();
    // The whole output is read before waitFor, so the child cannot stall on a full pipe.
    String out = IOUtils.toString(restart.getInputStream(), "UTF-8");
    Assert.assertEquals(out, 0, restart.waitFor());
    // main ends each line with "\n" itself, so these expected strings match on any platform.
    Assert.assertTrue(out, out.contains("project: Demo project\nissue: The first issue\n"));
    Assert.assertTrue(out, out.contains("comment: Kept over a restart.\n"));
  }

  /** The restarted side: prints what a store opened on the folder reads. */
  public static void main(String[] args) {
    TransientEntityStoreImpl store = new TransientEntityStoreImpl(new PersistentEntityStoreImpl(args[0]), new ModelMetaDataImpl());
    TransientStoreSession s = store.beginSession("read back");
    try {
      System.out.print("project: " + PrimitiveAssociationSemantics.get(ProjectImpl.findProject(PreparedDatabase.PROJECT), "name", String.class, null) + "\n");
      Entity issue = InProgram.issue(1);
      System.out.print("issue: " + PrimitiveAssociationSemantics.get(issue, "summary", String.class, null) + "\n");
      for (Entity comment : AssociationSemantics.getToMany(issue, "comments")) {
        // A comment is printed only if its own issue link leads back to issue 1.
        if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "issue"), issue)) {
          System.out.print("comment: " + PrimitiveAssociationSemantics.getBlobAsString(comment, "text") + "\n");
        }
      }
    } finally {
      // The session only reads, so it is aborted and the copied store is left unchanged.
      s.abort();
      store.close();
    }
    // This ends the JVM with the status 0 that the test checks, without waiting for any threads
    // still running.
    System.exit(0);
  }
}
