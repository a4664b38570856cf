package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** Each of the supplied-field migrations (priority, type, state) runs once: the project gets all three fields. */
public class SuppliedFieldsTest {
  @Test
  public void everySuppliedFieldIsAttached() throws Exception {
    for (String field : new String[]{"Priority", "Type", "State"}) {
      Pages.assertPage("/rest/admin/project/DEMO/customfield/" + field, 200, "name=\"" + field + "\"");
    }
  }
}
