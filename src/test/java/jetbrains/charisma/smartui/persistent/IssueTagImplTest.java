/*
 * Walks a tag for root on DEMO-1 through three sessions. The first session creates it and finds it
 * by name. The second finds it among root's tags and links, renames it, takes it off the issue and
 * deletes it. The third confirms it is gone. The entity returned by the first session is reused in
 * the second.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.InProgram;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

public class IssueTagImplTest {
  @Test
  public void tagCreatedLinkedQueriedRenamedRemoved() throws Exception {
    final Entity tag = InProgram.inSession(new InProgram.Work<Entity>() {
      public Entity run() {
        Entity tag = IssueTagImpl.addTag(InProgram.issue(1), InProgram.users().getRoot(), "urgent");
        // The lookup by issue and name must return the same entity that addTag made.
        Assert.assertEquals(tag, IssueTagImpl.getTag(InProgram.issue(1), "urgent"));
        return tag;
      }
    });
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        Assert.assertTrue(QueryOperations.contains(IssueTagImpl.getTags(root), tag));
        Assert.assertTrue(QueryOperations.contains(AssociationSemantics.getToMany(tag, "issues"), InProgram.issue(1)));
        // After the name property is changed, the lookup with false finds the tag only by its new
        // name and returns null for the old one.
        PrimitiveAssociationSemantics.set(tag, "name", "later", String.class);
        Assert.assertEquals(tag, IssueTagImpl.getTag(root, "later", false));
        Assert.assertNull(IssueTagImpl.getTag(root, "urgent", false));
        // The tag is taken off the issue before the entity is deleted, leaving DEMO-1 with no
        // tags.
        IssueTagImpl.removeTag(InProgram.issue(1), tag);
        Assert.assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(InProgram.issue(1), "tags")));
        EntityOperations.remove(tag);
        return null;
      }
    });
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        // In a fresh session the lookup by the new name gives null, showing the deletion took
        // effect.
        Assert.assertNull(IssueTagImpl.getTag(InProgram.users().getRoot(), "later", false));
        return null;
      }
    });
  }
}
