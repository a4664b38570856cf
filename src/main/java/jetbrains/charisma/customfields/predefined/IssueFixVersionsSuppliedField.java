/*
 * Finds or creates a project's fix-versions field and, only when it is freshly created, points it
 * at the bundle of the project's existing affected-versions field so the two share one version
 * list. Existing fields are probed with create false and returned untouched. The affected-versions
 * field runs the same steps the other way round and each asks the other without creating, so
 * whichever field is created second takes over the bundle of the one created first.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IssueFixVersionsSuppliedField extends IssueVersionsSuppliedField {

    @Override
    @Nullable
    public Entity getProjectField(Entity project, boolean create) {
        // Probe without creating first; a field that already exists keeps whatever bundle it has.
        Entity fixField = super.getProjectField(project, false);
        if (EntityOperations.equals(fixField, null)) {
            if (!create) return null;
            fixField = super.getProjectField(project, true);

            // Looked up with create false, so the affected-versions field is never created as a
            // side effect and the calls between the two classes cannot loop.
            Entity affectedField = ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(project, false);

            if (DnqUtils._instanceOf(fixField, "BundleProjectCustomField") && DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
                // share the bundle of the affected versions field instead of a freshly created one
                Entity fF = DnqUtils.cast(fixField, "BundleProjectCustomField");
                Entity aF = DnqUtils.cast(affectedField, "BundleProjectCustomField");
                if (EntityOperations.isNew(AssociationSemantics.getToOne(fF, "bundle"))) {
                    // Only the fix field's own bundle, still new in this session, is removed; a
                    // bundle that was already saved is kept and the link is left alone.
                    EntityOperations.remove(AssociationSemantics.getToOne(fF, "bundle"));
                    DirectedAssociationSemantics.setToOne(fF, "bundle", AssociationSemantics.getToOne(aF, "bundle"));
                }
            }
        }
        return fixField;
    }
}
