/*
 * Works with an issue's subsystem custom field through the "issueSubsystem" supplied-field bean.
 * getSubsystemField finds the project's field, creating it only when asked. Most other methods act
 * only when that field is bundle-backed, treating the bundle's child elements as subsystems and
 * using the field's default values. Subsystem elements that are owned fields carry an owner user,
 * which is set on creation and read by the owner getters.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueSubsystemSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueSubsystemService {

	/**
	 * Hands the name and createIfNew straight to the supplied field.
	 */
	public static void setSubsystem(Entity issue, String subsystemName, boolean createIfNew) {
		IssueSubsystemSuppliedField subsystemField = (IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem");
		subsystemField.setValue(issue, subsystemName, createIfNew);
	}
	
	public static Entity getSubsystemField(Entity project, boolean createIfNew) {
	  IssueSubsystemSuppliedField subsystemField = (IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem");
    return subsystemField.getProjectField(project, createIfNew);
  }
	
	/**
	 * Builds one value per name with createValueFromString, passing createIfNew on, and then
	 * writes them all in one setValues call on the field's prototype. An empty name sequence
	 * passes an empty list.
	 */
	public static void setSubsystemField(Entity issue, Iterable<String> subsystemNames, boolean createIfNew) {
		List<Object> values = ListSequence.fromList(new ArrayList<Object>());
		Entity subsystemField = getSubsystemField(AssociationSemantics.getToOne(issue, "project"), createIfNew);
		for (String subsystemName : subsystemNames) {
			ListSequence.fromList(values).addElement(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).createValueFromString(subsystemField, subsystemName, createIfNew));
		}
		((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(
			AssociationSemantics.getToOne(subsystemField, "prototype"), 
			"CustomFieldPrototype")).setValues(issue, values, AssociationSemantics.getToOne(subsystemField, "prototype"));
	}
	
	/**
	 * Creates the subsystem without making it the project default.
	 */
	public static boolean createSubsystem(Entity project, String name, Entity user) {
	  return createSubsystem(project, name, user, false);
	}
	
	/**
	 * Always creates the field if it is missing. It returns false only when the bundle already has
	 * a child with exactly this name; otherwise it returns true, even when the field is not
	 * bundle-backed and nothing was added. For example, creating "UI" twice returns true and then
	 * false.
	 */
	public static boolean createSubsystem(Entity project, String name, Entity user, boolean isDefault) {
    Entity field = getSubsystemField(project, true);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle");
      if (!(QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(bundle, "children")), "Field", new PropertyEqual("name", name))))) {
        return false;
      }
      Entity newbie = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
      // The owner is recorded only when the bundle produces an owned-field element.
      if (DnqUtils._instanceOf(newbie, "OwnedField")) {
        DirectedAssociationSemantics.setToOne(DnqUtils.cast(newbie, "OwnedField"), "owner", user);
      }
      // The default becomes a one-element list holding only the new subsystem.
      if (isDefault) {
        List<Entity> defaultValue = ListSequence.fromListAndArray(new ArrayList<Entity>(), newbie);
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "BundleProjectCustomField")).setDefaultValues(defaultValue, DnqUtils.cast(field, "BundleProjectCustomField"));
      }
    }
    return true;
  }
	
	/**
	 * Does not create the field. It returns the first default value, or null when there is no
	 * field or the field is not bundle-backed.
	 */
	public static Entity getDefaultSubsystem(Entity project) {
    Entity field = getSubsystemField(project, false);
    if (!(EntityOperations.equals(field, null)) && DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return DnqUtils.cast(Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field)).first(), "Field");
    } else {
      return null;
    }
  }
	
	/**
	 * Returns null when the default subsystem is not an owned field.
	 */
	public static Entity getOwnerOfDefaultSubsystem(Entity project) {
    Entity field = getDefaultSubsystem(project);
    if (DnqUtils._instanceOf(field, "OwnedField")) {
      return AssociationSemantics.getToOne(DnqUtils.cast(field, "OwnedField"), "owner");
    } else {
      return null;
    }
  }
	
	/**
	 * Returns the bundle's sorted children. Otherwise it returns an empty iterable typed as
	 * "Field", so callers can iterate without a null check.
	 */
	public static Iterable<Entity> getProjectSubsystems(Entity project) {
    Entity field = getSubsystemField(project, false);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle"));
    } else {
      return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
    }
  }
	
	/**
	 * Does nothing when the project has no bundle-backed subsystem field, because the field is
	 * looked up without creating it.
	 */
	public static void setDefaultSubsystem(final Entity project, Entity subsystem) {
    Entity field = getSubsystemField(project, false);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "BundleProjectCustomField")).setDefaultValues(QueryOperations.<Entity>singleton(subsystem), DnqUtils.cast(field, "BundleProjectCustomField"));
    }
  }
	
	/**
	 * Only the first subsystem value on the issue counts. Its owner is returned when it is an
	 * owned field, and null is returned otherwise.
	 */
	public static Entity getOwnerOfSubsystemField(Entity issue) {
    Entity field = getSubsystemField(AssociationSemantics.getToOne(issue, "project"), false);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      Iterable<Entity> values = (Iterable) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"));
      Entity value = DnqUtils.cast(Sequence.fromIterable(values).first(), "Field");
      if (DnqUtils._instanceOf(value, "OwnedField")) {
        return AssociationSemantics.getToOne(DnqUtils.cast(value, "OwnedField"), "owner");
      }
    }
    return null;
  }
}
