/*
 * Gives the priority, state and type supplied fields a default value where none is set, as a
 * one-time migration. It handles only fields whose prototype uses a single-bundle type. For each
 * such field, it first fills the prototype's defaults and then every project instance whose
 * default list is empty. The value used is the bundle element named by the field's
 * getDefaultValueName. It then records itself as applied in the application metadata.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddDefaultValuesToSuppliedFields extends Refactoring {
  public RefactoringAddDefaultValuesToSuppliedFields() {
  }

  public void apply(Entity app) {
    // Exactly these three beans are processed, each fetched by name and cast to its concrete
    // class.
    BaseBundleSuppliedField[] fieldsToRefactor = new BaseBundleSuppliedField[]{((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")), ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType"))};
    for (BaseBundleSuppliedField field : fieldsToRefactor) {
      Entity prototype = field.getPrototype();
      // Prototypes of any other type are skipped entirely, together with their project instances.
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof SingleBundleFieldType) {
        Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
        // All three must hold: defaults exist, they have no values yet, and they point to a
        // bundle; defaults that already hold values are kept as they are.
        if (!(EntityOperations.equals(defaults, null)) && QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(defaults, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))) && !(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null))) {
          // The default is matched by name among the bundle's children; when no child has that
          // name, nothing is added.
          Entity defaultValue = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children")), "Field", new PropertyEqual("name", field.getDefaultValueName())));
          if (field != null && !(EntityOperations.equals(defaultValue, null))) {
            Entity addend = defaultValue;
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
            // The owner's order counter is raised by 256 and the same number is stored as the new
            // element's order, so a counter at 0 becomes 256 and the element gets 256; this keeps
            // the list ordered.
            PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }
        // Each project instance is handled whatever the outcome for the prototype, and instances
        // that already have defaults keep them.
        for (Entity instance : new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(prototype, "instances"))) {
          Entity projectField = DnqUtils.cast(instance, "BundleProjectCustomField");
          if (QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(projectField, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))) {
            // The lookup uses the project's own bundle, so a project whose bundle has no element
            // with the default name gets no default.
            Entity defaultValue = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectField, "bundle"), "children")), "Field", new PropertyEqual("name", field.getDefaultValueName())));
            if (!(EntityOperations.equals(defaultValue, null))) {
              Entity addend = defaultValue;
              DirectedAssociationSemantics.createToMany(projectField, "defaultValues", addend);
              // Uses the same counter step as for the prototype, but on the project field's own
              // counter, so 256 becomes 512 for the next added element.
              PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
            }
          }
        }
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
