/*
 * Static helpers that read and change the version values of projects and issues. A project's
 * fix-versions and affected-versions fields come from two beans that are looked up by name through
 * ServiceLocator on every call. When such a field is a BundleProjectCustomField, the children of
 * its bundle are the project's version entities. Issue values are read and written through the
 * CustomFieldPrototypeImpl of the field's prototype, and the field is found on the issue's
 * project. New versions are added as elements of the field's bundle, and version strings are
 * turned into values by the matching supplied-field bean.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAffectedVersionsSubbliedField;
import jetbrains.charisma.customfields.predefined.IssueFixVersionsSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueVersionsSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueVersionsService {

  /**
   * Collects the version entities of project _this from the bundles behind its fix-versions and
   * affected-versions fields. A field that is not a BundleProjectCustomField contributes no
   * bundle. There are four cases. If both bundles are the same entity, that bundle's elements are
   * returned once. If there are two distinct bundles, the fix bundle's children come first, then
   * the affected bundle's children. If there is only one bundle, its elements are returned. If
   * there is none, the result is an empty Field-typed iterable.
   */
  public static Iterable<Entity> getProjectVersions(Entity _this) {
    Entity bundleForAffected = null;
    Entity affectedField = getAffectedVersionsField(_this, false);
    if (DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
      bundleForAffected = AssociationSemantics.getToOne(DnqUtils.<Entity>cast(affectedField, "BundleProjectCustomField"), "bundle");
    }
    Entity bundleForFixed = null;
    Entity fixedField = getFixVersionsField(_this, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      bundleForFixed = AssociationSemantics.getToOne(DnqUtils.<Entity>cast(fixedField, "BundleProjectCustomField"), "bundle");
    }
    if (!(EntityOperations.equals(bundleForFixed, null))) {
      if (!(EntityOperations.equals(bundleForAffected, null))) {
        // A shared bundle returns its elements once, because concatenating its children list with
        // itself would list each version twice.
        if (EntityOperations.equals(bundleForFixed, bundleForAffected)) {
          return ((FieldBundleImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(bundleForFixed, "FieldBundle")).getElements(bundleForFixed);
        }
        return QueryOperations.<Entity>concat(new StaticTypedIterableDecorator("Field", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(bundleForFixed, "children")), new StaticTypedIterableDecorator("Field", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(bundleForAffected, "children")));
      }
      return ((FieldBundleImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(bundleForFixed, "FieldBundle")).getElements(bundleForFixed);
    } else if (!(EntityOperations.equals(bundleForAffected, null))) {
      return ((FieldBundleImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(bundleForAffected, "FieldBundle")).getElements(bundleForAffected);
    } else {
      return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
    }
  }

  /**
   * Returns the children of the bundle behind project _this's affected-versions field, or an empty
   * Field-typed iterable when that field is not bundle-backed. These are the versions the field
   * offers, not the ones set on any issue.
   */
  public static Iterable<Entity> getAffectedVersions(Entity _this) {
    Entity affectedField = getAffectedVersionsField(_this, false);
    if (DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
      return new StaticTypedIterableDecorator("Field", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(affectedField, "BundleProjectCustomField"), "bundle"), "children"));
    }
    return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
  }

  /**
   * Same as getAffectedVersions, but for the fix-versions field.
   */
  public static Iterable<Entity> getFixedVersions(Entity _this) {
    Entity pcpfq = getFixVersionsField(_this, false);
    if (DnqUtils._instanceOf(pcpfq, "BundleProjectCustomField")) {
      return new StaticTypedIterableDecorator("Field", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(pcpfq, "BundleProjectCustomField"), "bundle"), "children"));
    }
    return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
  }

  /**
   * Here _this is an issue. The fix-versions field is looked up on the issue's project, and the
   * issue's values for that field's prototype are each cast to ProjectVersion.
   */
  public static Iterable<Entity> getIssueFixedVersions(Entity _this) {
    final Entity pcpfq = getFixVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).getValues(_this, AssociationSemantics.<Entity>getToOne(pcpfq, "prototype")))
      .select(new ISelector<Object, Entity>() {
        public Entity select(Object it) {
          return DnqUtils.<Entity>cast(it, "ProjectVersion");
        }
      });
  }

  /**
   * Reads the issue's current fix-version values, appends version, and writes the whole sequence
   * back through the prototype's setValues. Reading first keeps the existing entries, and no check
   * is made here for whether version is already among them.
   */
  public static void addIssueFixedVersion(final Entity _this, final Entity version) {
    final Entity pcpfq = getFixVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).setValues(_this, Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).getValues(_this, AssociationSemantics.<Entity>getToOne(pcpfq, "prototype")))
      .concat(Sequence.fromIterable(Sequence.<Object>singleton(version))), AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"));
  }

  /**
   * Counterpart of getIssueFixedVersions for the affected-versions field of the issue's project.
   */
  public static Iterable<Entity> getIssueAffectsVersions(Entity _this) {
    final Entity pcpfq = getAffectedVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).getValues(_this, AssociationSemantics.<Entity>getToOne(pcpfq, "prototype")))
      .select(new ISelector<Object, Entity>() {
        public Entity select(Object it) {
          return DnqUtils.<Entity>cast(it, "ProjectVersion");
        }
      });
  }

  /**
   * Returns project _this's affected-versions field from the issueAffectedVersions bean. orCreate
   * is passed on to getProjectField, and every caller in this class passes false.
   */
  public static Entity getAffectedVersionsField(Entity _this, boolean orCreate) {
    return ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(_this, orCreate);
  }

  /**
   * Fix-versions counterpart, using the issueFixVersions bean.
   */
  public static Entity getFixVersionsField(Entity _this, boolean orCreate) {
    return ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(_this, orCreate);
  }

  /**
   * Replaces the issue's fix versions with values that the issueFixVersions bean builds from the
   * given strings. If the issue's project has no fix-versions field, nothing changes. orCreate
   * only affects how strings are turned into versions; the field itself is never created here.
   */
  public static void setFixedVersions(Entity _this, Iterable<String> versions, boolean orCreate) {
    Entity pcpfq = getFixVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (EntityOperations.equals(pcpfq, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).setValues(_this, IssueVersionsService.toVersions(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")), pcpfq, versions, orCreate), AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"));
  }

  /**
   * Affected-versions counterpart of the string-based setFixedVersions.
   */
  public static void setAffectedVersions(Entity _this, Iterable<String> versions, boolean orCreate) {
    Entity pcpfq = getAffectedVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (EntityOperations.equals(pcpfq, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).setValues(_this, IssueVersionsService.toVersions(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")), pcpfq, versions, orCreate), AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"));
  }

  /**
   * Writes already-built values to the issue's affected-versions field as given, and skips the
   * write when the project has no such field.
   */
  public static void setAffectedVersions(Entity _this, Iterable<Object> versions) {
    Entity pcpfq = getAffectedVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (EntityOperations.equals(pcpfq, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).setValues(_this, versions, AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"));
  }

  /**
   * Fix-versions counterpart of the Object-based setAffectedVersions.
   */
  public static void setFixedVersions(Entity _this, Iterable<Object> versions) {
    Entity pcpfq = getFixVersionsField(AssociationSemantics.<Entity>getToOne(_this, "project"), false);
    if (EntityOperations.equals(pcpfq, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"), "CustomFieldPrototype")).setValues(_this, versions, AssociationSemantics.<Entity>getToOne(pcpfq, "prototype"));
  }

  /**
   * Turns each string into a field value with fieldSupplier.createValueFromString, passing the
   * project field pi and orCreate. The list keeps the input order and has exactly one entry per
   * string, so empty input gives an empty list and each returned value is added as it is.
   */
  private static Iterable<Object> toVersions(IssueVersionsSuppliedField fieldSupplier, Entity pi, Iterable<String> supplyValues, boolean orCreate) {
    List<Object> versionValues = ListSequence.fromList(new ArrayList<Object>());
    for (String value : Sequence.fromIterable(supplyValues)) {
      ListSequence.fromList(versionValues).addElement(fieldSupplier.createValueFromString(pi, value, orCreate));
    }
    return versionValues;
  }

  /**
   * Shortcut that creates an unreleased, unarchived fix version with the description "no
   * description" and no release date.
   */
  public static Entity createFixedProjectVersion(Entity _this, String name) {
    return createFixedProjectVersion(_this, name, "no description", null, false, false);
  }

  /**
   * Creates a version in the bundle of the project's fix-versions field. Returns null when that
   * field is not a BundleProjectCustomField or when createVersionInBundle rejects the name as a
   * duplicate.
   */
  public static Entity createFixedProjectVersion(Entity _this, String nameVersion, String description, Long releaseDate, boolean isReleased, boolean isArchived) {
    Entity fixedField = getFixVersionsField(_this, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      Entity bundle = AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(fixedField, "BundleProjectCustomField"), "bundle");
      return IssueVersionsService.createVersionInBundle(_this, bundle, nameVersion, description, releaseDate, isReleased, isArchived);
    }
    return null;
  }

  /**
   * Same as createFixedProjectVersion, but for the affected-versions field; the local fixedField
   * holds the affected-versions field.
   */
  public static Entity createAffectedProjectVersion(Entity _this, String nameVersion, String description, Long releaseDate, boolean isReleased, boolean isArchived) {
    Entity fixedField = getAffectedVersionsField(_this, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      Entity bundle = AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(fixedField, "BundleProjectCustomField"), "bundle");
      return IssueVersionsService.createVersionInBundle(_this, bundle, nameVersion, description, releaseDate, isReleased, isArchived);
    }
    return null;
  }

  /**
   * Adds a version named name to bundle and fills in its properties. Names are unique within a
   * bundle: if any child already has an equal name property, nothing is created and null is
   * returned. For example, creating "2.0" twice returns the new entity the first time and null the
   * second time.
   */
  private static Entity createVersionInBundle(Entity prjEntity, Entity bundle, String name, String description, Long releaseDate, boolean isReleased, boolean isArchived) {
    if (!(QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(bundle, "children")), "Field", new PropertyEqual("name", name))))) {
      return null;
    }
    // The bundle's FieldBundleImpl builds the element, so the entity type of the new element
    // depends on the bundle; description is set whatever that type is.
    Entity versionField = ((FieldBundleImpl) DnqUtils.<jetbrains.exodus.database.Entity>getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
    PrimitiveAssociationSemantics.set(versionField, "description", description, String.class);
    // Release date and the released and archived flags are set only on a ProjectVersion; for any
    // other element type these arguments are dropped.
    if (DnqUtils._instanceOf(versionField, "ProjectVersion")) {
      Entity pv = DnqUtils.<Entity>cast(versionField, "ProjectVersion");
      PrimitiveAssociationSemantics.set(pv, "releaseDate", releaseDate);
      PrimitiveAssociationSemantics.set(pv, "released", isReleased, Boolean.class);
      PrimitiveAssociationSemantics.set(pv, "archived", isArchived, Boolean.class);
    }
    return versionField;
  }
}
