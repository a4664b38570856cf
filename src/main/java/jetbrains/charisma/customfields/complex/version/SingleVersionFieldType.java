/*
 * Defines the single-value custom field type backed by project version bundles, with the key
 * CUSTOM_VERSION and shown on the Versions editor tab. It keeps an extra keyword installer from
 * ProjectVersionFilterCreator, starts it listening when the type is constructed, and installs its
 * keywords before the superclass installs its own. SingleVersionFieldWrapper wraps each field
 * value, and new bundles come from ProjectVersionsBundleImpl.constructor.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.database.Entity;

public class SingleVersionFieldType extends SingleBundleFieldType<Entity> {

    /**
     * Field initializers run before the constructor body, so the listen call in the constructor
     * always finds this installer set.
     */
    private final EntityKeyWordInstaller additionalInstaller = ProjectVersionFilterCreator.createInstaller();

    public SingleVersionFieldType() {
        additionalInstaller.listen();
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
            @Override
            protected ParserSingleBundleField toField(Entity customField) {
                // Each parser field refers back to this type instance through the outer-class
                // reference.
                return new ParserSingleBundleField<Entity>(customField, SingleVersionFieldType.this);
            }
        };
    }

    @Override
    public SingleBundleFieldWrapper<Entity> getFieldWrapper(Entity entity, Entity projectCustomField) {
        return new SingleVersionFieldWrapper(entity, projectCustomField);
    }

    @Override
    public void install() {
        // Version keywords are installed first, then the superclass's own installation runs.
        ProjectVersionFilterCreator.installKeyWords(additionalInstaller);
        super.install();
    }

    @Override
    public Iterable<String> getTreeKeys() {
        return ProjectVersionFilterCreator.CUSTOM_VERSION_TREES;
    }

    @Override
    public String getKey() {
        return "CUSTOM_VERSION";
    }

    @Override
    public String getEditorTabName() {
        return "Versions";
    }

    @Override
    public Entity createBundle(String name) {
        return ProjectVersionsBundleImpl.constructor(name);
    }

    @Override
    public void registerAssociation(Entity workspace) {
        // Passes ProjectVersion as the associated entity type to the inherited two-argument
        // overload.
        registerAssociation(workspace, "ProjectVersion");
    }
}
