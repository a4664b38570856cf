/*
 * Collects the settings for a project custom field (its project, prototype, optional bundle and
 * optional defaults) and turns them into the field entity. The three infos form a chain. Replacing
 * the prototype clears and drops the bundle and the defaults, and replacing the bundle drops the
 * defaults, so a later choice never outlives the earlier one it was made for.
 * getProjectCustomField asks the prototype's type for the project field, then applies the bundle
 * and then the defaults. createInfoFromExistongField rebuilds the same state from a stored field,
 * choosing by its entity type.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleFieldDefaultsInfo;
import jetbrains.charisma.customfields.complex.common.ExistingFieldBundleInfo;
import jetbrains.charisma.customfields.complex.group.GroupFieldDfaultsInfo;
import jetbrains.charisma.customfields.complex.user.ExistingUserBundleInfo;
import jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo;
import jetbrains.charisma.customfields.simple.common.SimpleDefaultsInfo;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldMasterInfo {
  /**
   * Null when the public constructor gets a null prototype; set it with setPrototypeInfo before
   * calling getProjectCustomField.
   */
  private PrototypeInfo prototypeInfo;
  private BundleInfo bundleInfo;
  private DefaultsInfo defaultsInfo;
  private Entity project;
  public ProjectCustomFieldMasterInfo(Entity prototype, Entity project) {
    this.project = project;
    if (!(EntityOperations.equals(prototype, null))) {
      prototypeInfo = new ExistingPrototypeInfo(prototype);
    }
  }
  /**
   * Called only by createInfoFromExistongField; it reads the project and prototype off the stored
   * field and leaves the bundle and defaults to that factory.
   */
  private ProjectCustomFieldMasterInfo(Entity existingField) {
    this.project = AssociationSemantics.getToOne(existingField, "project");
    this.prototypeInfo = new ExistingPrototypeInfo(AssociationSemantics.getToOne(existingField, "prototype"));
  }
  public PrototypeInfo getPrototypeInfo() {
    return prototypeInfo;
  }
  public void setPrototypeInfo(PrototypeInfo newPrototypeInfo) {
    // The old prototype info is cleared before it is replaced, and the bundle is cleared and
    // dropped while the defaults are reset, since both were chosen for the old prototype.
    if (prototypeInfo != null) {
      prototypeInfo.clear();
    }
    if (bundleInfo != null) {
      bundleInfo.clear();
      bundleInfo = null;
    }
    this.defaultsInfo = null;
    prototypeInfo = newPrototypeInfo;
  }
  public BundleInfo getBundleInfo() {
    return bundleInfo;
  }
  public void setBundleInfo(BundleInfo newBundleInfo) {
    // The same cascade one level down: the old bundle is cleared and the defaults that belong to
    // it are reset to null.
    if (bundleInfo != null) {
      bundleInfo.clear();
    }
    this.defaultsInfo = null;
    bundleInfo = newBundleInfo;
  }
  public DefaultsInfo getDefaultsInfo() {
    return defaultsInfo;
  }
  public void setDefaultsInfo(DefaultsInfo newDefaultsInfo) {
    defaultsInfo = newDefaultsInfo;
  }
  /**
   * Throws MasterException if the prototype was removed, or ProjectWasRemovedException if the
   * project was removed.
   */
  public Entity getProjectCustomField() throws MasterException {
    PrototypeInfo prototypeInfo = getPrototypeInfo();
    Entity prototype = prototypeInfo.getPrototype();
    if (EntityOperations.isRemoved(prototype)) {
      throw new MasterException("Prototype was removed");
    }
    if (EntityOperations.isRemoved(project)) {
      throw new ProjectWasRemovedException();
    }
    // The prototype's type supplies the field for this project and prototype; the bundle is
    // applied before the defaults, so the defaults are set on a field that already has its bundle.
    Entity projectField = prototypeInfo.getType().getProjectCustomField(project, prototype);
    if (bundleInfo != null) {
      bundleInfo.apply(projectField);
    }
    if (defaultsInfo != null) {
      defaultsInfo.apply(projectField);
    }
    return projectField;
  }
  public Entity getProject() {
    return project;
  }
  public void setProject(Entity newProject) {
    project = newProject;
  }
  public void checkRemoved() throws MasterException {
    // A null project is skipped here; only a non-null removed project throws.
    if ((!(EntityOperations.equals(project, null)) && EntityOperations.isRemoved(project))) {
      throw new ProjectWasRemovedException();
    }
    if (prototypeInfo != null) {
      prototypeInfo.checkRemoved();
    }
    if (bundleInfo != null) {
      bundleInfo.checkRemoved();
    }
  }
  @SuppressWarnings(value = "unchecked")
  public static ProjectCustomFieldMasterInfo createInfoFromExistongField(Entity field) {
    ProjectCustomFieldMasterInfo info = new ProjectCustomFieldMasterInfo(field);
    // Bundle fields and user fields get both a bundle and defaults, group fields get only
    // defaults, and any other field keeps just its null value text.
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      Entity bundleField = DnqUtils.cast(field, "BundleProjectCustomField");
      ExistingFieldBundleInfo bundleInfo = new ExistingFieldBundleInfo(AssociationSemantics.getToOne(bundleField, "bundle"));
      info.setBundleInfo(bundleInfo);
      BundleFieldDefaultsInfo defaultsInfo = new BundleFieldDefaultsInfo((String) PrimitiveAssociationSemantics.get(bundleField, "nullValueText", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(bundleField, "canBeEmpty", Boolean.class, null));
      // Default values are read back sorted by the stored element order of the link, so they keep
      // their saved order.
      defaultsInfo.setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundleField, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)));
      info.setDefaultsInfo(defaultsInfo);
    } else if (DnqUtils._instanceOf(field, "UserProjectCustomField")) {
      Entity userField = DnqUtils.cast(field, "UserProjectCustomField");
      ExistingUserBundleInfo bundleInfo = new ExistingUserBundleInfo(AssociationSemantics.getToOne(userField, "bundle"));
      info.setBundleInfo(bundleInfo);
      UserFieldDefaultsInfo defaultsInfo = new UserFieldDefaultsInfo((String) PrimitiveAssociationSemantics.get(userField, "nullValueText", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(userField, "canBeEmpty", Boolean.class, null));
      defaultsInfo.setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userField, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)));
      info.setDefaultsInfo(defaultsInfo);
    } else if (DnqUtils._instanceOf(field, "GroupProjectCustomField")) {
      Entity groupField = DnqUtils.cast(field, "GroupProjectCustomField");
      GroupFieldDfaultsInfo defaultsInfo = new GroupFieldDfaultsInfo((String) PrimitiveAssociationSemantics.get(groupField, "nullValueText", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(groupField, "canBeEmpty", Boolean.class, null));
      defaultsInfo.setDefaultValues(QueryOperations.query(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(groupField, "defaultValues")), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)));
      info.setDefaultsInfo(defaultsInfo);
    } else {
      SimpleDefaultsInfo defaultsInfo = new SimpleDefaultsInfo((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
      info.setDefaultsInfo(defaultsInfo);
    }
    return info;
  }
}
