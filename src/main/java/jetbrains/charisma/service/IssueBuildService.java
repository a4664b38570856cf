/*
 * Manages the "fixed in build" field of projects and issues through the "issueFixBuild" bean:
 * finding the project's field, listing its builds, creating builds from names and setting an
 * issue's value. getFixBuildField is the shared entry point, and its flag decides whether a
 * missing field gets created. Methods that need the field's bundle first check that it is a
 * BundleProjectCustomField and otherwise fall back to an empty sequence or false.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueBuildSuppliedField;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBuildService {
  public IssueBuildService() {
  }

  /**
   * Here _this is a project; with createIfNeeded false the result may be null when the project has
   * no such field.
   */
  public static Entity getFixBuildField(Entity _this, boolean createIfNeeded) {
    return ((IssueBuildSuppliedField)ServiceLocator.getBean("issueFixBuild")).getProjectField(_this, createIfNeeded);
  }

  public static Iterable<Entity> getProjectBuilds(Entity _this) {
    Entity projectCustomField = IssueBuildService.getFixBuildField(_this, false);
    // Only bundle-backed fields have builds to list; a missing field or any other field type gives
    // an empty iterable typed as Field.
    if (DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
      return ((FieldBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(projectCustomField, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(projectCustomField, "BundleProjectCustomField"), "bundle"));
    }
    return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
  }

  public static Object createBuild(Entity _this, String buildName) {
    // Creates the project field if needed, then asks the bean to create a value from the name with
    // its own create flag set to true; the result is typed Object because the bean's return value
    // need not be a Build entity.
    return ((IssueBuildSuppliedField)ServiceLocator.getBean("issueFixBuild")).createValueFromString(IssueBuildService.getFixBuildField(_this, true), buildName, true);
  }

  public static Object createBuild(Entity _this, String buildName, Long bulidDate) {
    Object build = IssueBuildService.createBuild(_this, buildName);
    // The date is set only when the created value is a Build entity; any other value is returned
    // unchanged.
    if (DnqUtils._instanceOf(build, "Build")) {
      PrimitiveAssociationSemantics.set(DnqUtils.<Entity>cast(build, "Build"), "assembleDate", bulidDate);
    }
    return build;
  }

  public static void setFixedInBuild(Entity _this, String buildName, boolean createIfNeeded) {
    // Here _this is an issue; the field is looked up through the issue's project without being
    // created, so an issue whose project lacks the field is left untouched.
    Entity pcf = IssueBuildService.getFixBuildField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (EntityOperations.equals(pcf, null)) {
      return;
    }

    ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcf, "prototype"), "CustomFieldPrototype")).setValue(_this, ((IssueBuildSuppliedField)ServiceLocator.getBean("issueFixBuild")).createValueFromString(pcf, buildName, createIfNeeded), AssociationSemantics.getToOne(pcf, "prototype"));
  }

  public static boolean isFixedInBuildBundleAccessible(Entity _this, Entity user) {
    Entity pcf = IssueBuildService.getFixBuildField(_this, false);
    if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
      Entity builds = DnqUtils.<Entity>cast(pcf, "BundleProjectCustomField");
      // Access is checked against the UPDATE operation on the field's bundle; a missing or
      // non-bundle field makes the method return false.
      return ((BundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(builds, "bundle"), "Bundle")).isAccessible(user, OperationImpl.UPDATE.get(), AssociationSemantics.<Entity>getToOne(builds, "bundle"));
    }
    return false;
  }
}
