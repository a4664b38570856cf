/*
 * Looks up or creates a project's affected-versions field and, only on the path where it is newly
 * created, points it at the same bundle as the project's fix-versions field, so both fields draw
 * on one set of versions. A lookup with create false comes first, so an existing field is returned
 * as it is. The fix-versions field runs the same steps the other way round, and each asks the
 * other without creating.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IssueAffectedVersionsSubbliedField extends IssueVersionsSuppliedField {

    @Override
    @Nullable
    public Entity getProjectField(Entity project, boolean create) {
        // Probe without creating first; a field that already exists is returned unchanged and
        // never has its bundle replaced.
        Entity affectedField = super.getProjectField(project, false);
        if (EntityOperations.equals(affectedField, null)) {
            if (!create) return null;
            affectedField = super.getProjectField(project, true);

            // Looked up with create false, so a project without a fix-versions field does not get
            // one here, and the swap below needs it to be bundle-based.
            Entity fixField = ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(project, false);

            if (DnqUtils._instanceOf(fixField, "BundleProjectCustomField") && DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
                Entity aF = DnqUtils.cast(affectedField, "BundleProjectCustomField");
                Entity fF = DnqUtils.cast(fixField, "BundleProjectCustomField");
                // share the bundle of the fix versions field instead of a freshly created one
                if (EntityOperations.isNew(AssociationSemantics.getToOne(aF, "bundle"))) {
                    // The new field's own bundle is still new in this session, so it is removed
                    // before the link is moved to the shared bundle.
                    EntityOperations.remove(AssociationSemantics.getToOne(aF, "bundle"));
                    DirectedAssociationSemantics.setToOne(aF, "bundle", AssociationSemantics.getToOne(fF, "bundle"));
                }
            }
        }
        return affectedField;
    }

}
