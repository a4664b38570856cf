/*
 * Checks, inside an InProgram session, what starting the program leaves behind: a custom field
 * prototype of the same name for each field the supplied-field manager lists, a duplicate link
 * type, and a guest user.
 */
package jetbrains.charisma.main;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.plugins.SuppliedFieldManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.junit.Assert;
import org.junit.Test;

public class YouTrackInitTest {
  @Test
  public void startLeavesSuppliedFieldsLinkTypesAndUsers() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        SuppliedFieldManager manager = (SuppliedFieldManager) ServiceLocator.getBean("suppliedFieldManager");
        // A non-empty list ensures the loop below checks at least one field.
        Assert.assertFalse(manager.getFields().isEmpty());
        for (SuppliedField field : manager.getFields()) {
          // The field name is the assertion message, so a failure names the field that has no
          // prototype.
          Assert.assertNotNull(field.getFieldName(), CustomFieldPrototypeImpl.findPrototype(field.getFieldName()));
        }
        Assert.assertNotNull(IssueLinkTypeImpl.getDuplicateLink());
        Assert.assertNotNull(InProgram.users().getGuest());
        return null;
      }
    });
  }
}
