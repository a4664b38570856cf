package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** A folder written by one store is read back by a second store opened on it. */
public class StoreRestartTest {
  @Test
  public void reopenedStoreReadsDataBack() throws Exception {
    // the newest store becomes the current one: give it back to a program running in this JVM
    Field current = TransientEntityStoreImpl.class.getDeclaredField("instance");
    current.setAccessible(true);
    Object running = current.get(null);
    File folder = Files.createTempDirectory("tracker-db").toFile();
    try {
      PreparedDatabase.prepare(folder, "secret");
      TransientEntityStoreImpl store = new TransientEntityStoreImpl(new PersistentEntityStoreImpl(folder.getAbsolutePath()), new ModelMetaDataImpl());
      TransientStoreSession s = store.beginSession("read back");
      try {
        Entity project = ProjectImpl.findProject(PreparedDatabase.PROJECT);
        Assert.assertEquals("Demo project", PrimitiveAssociationSemantics.get(project, "name", String.class, null));
        Assert.assertEquals(2, QueryOperations.getSize(AssociationSemantics.getToMany(project, "issues")));
        Entity comment = QueryOperations.getFirst(QueryOperations.queryGetAll("IssueComment"));
        Assert.assertEquals("A comment on the first issue.", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
        Assert.assertEquals(project, AssociationSemantics.getToOne(AssociationSemantics.getToOne(comment, "issue"), "project"));
      } finally {
        s.abort();
        store.close();
      }
    } finally {
      current.set(null, running);
    }
  }
}
