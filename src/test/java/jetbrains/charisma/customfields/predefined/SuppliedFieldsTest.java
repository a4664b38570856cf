/*
 * Checks that the prepared DEMO project shows its supplied Priority, Type and State fields through
 * the REST admin URLs. A second test works directly in a database session: it builds old
 * subsystems and runs IssueSubsystemSuppliedField.insertMissingValues on them. It then reads the
 * Subsystem field's defaults and puts the earlier defaults back before it asserts.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** Each of the supplied-field migrations (priority, type, state) runs once: the project gets all three fields. */
public class SuppliedFieldsTest {
  @Test
  public void everySuppliedFieldIsAttached() throws Exception {
    for (String field : new String[]{"Priority", "Type", "State"}) {
      // Each field's REST view must answer 200 and hold its name attribute, e.g. name="Priority"
      // for the first pass.
      Pages.assertPage("/rest/admin/project/DEMO/customfield/" + field, 200, "name=\"" + field + "\"");
    }
  }

  /** Old subsystems move into the Subsystem field; the project's default one, though migrated last, becomes the field's default. */
  @Test
  public void defaultSubsystemMigratedLastBecomesTheDefault() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity project = ProjectImpl.findProject(PreparedDatabase.PROJECT);
        List<Entity> old = new ArrayList<Entity>();
        // Builds two subsystems linked to the project in both directions, so old.get(1) is
        // Frontend, the one made the project's default below.
        for (String name : new String[]{"Backend", "Frontend"}) {
          Entity subsystem = DnqUtils.getCurrentTransientSession().newEntity("ProjectSubsystem");
          PrimitiveAssociationSemantics.set(subsystem, "name", name, String.class);
          DirectedAssociationSemantics.setToOne(subsystem, "project", project);
          DirectedAssociationSemantics.createToMany(project, "subsystems", subsystem);
          old.add(subsystem);
        }
        DirectedAssociationSemantics.setToOne(project, "defaultSubsystem", old.get(1));
        IssueSubsystemSuppliedField subsystems = (IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem");
        Entity field = subsystems.getProjectField(project, true);
        BundleProjectCustomFieldImpl impl = DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField");
        // Saves the field's current defaults so that setDefaultValues can restore them once the
        // check is done.
        List<Entity> before = new ArrayList<Entity>();
        for (Object value : impl.getDefaultValues(field)) {
          before.add((Entity) value);
        }
        // Frontend comes last in the list passed in, yet the assertion expects it to be the only
        // default afterwards.
        subsystems.insertMissingValues("name", old);
        String names = "";
        // Each name gets a trailing '|', so exactly one default named Frontend yields "Frontend|".
        for (Object value : impl.getDefaultValues(field)) {
          names += PrimitiveAssociationSemantics.get((Entity) value, "name", String.class, null) + "|";
        }
        // Restores the old defaults before asserting, so a failing check does not leave Frontend
        // as the default for later code in the same data.
        impl.setDefaultValues(before, field);
        Assert.assertEquals("Frontend|", names);
        return null;
      }
    });
  }
}
