/*
 * Migrates every legacy CustomField entity to the prototype-based custom field types and deletes
 * the old data. apply walks a snapshot of all CustomField entities and calls applyFor on each,
 * committing after every field. applyFor picks a new field type, gets a prototype and project
 * fields, and hands the field's instances to convertInstances with one of two converters.
 * convertInstances converts instances in batches of PACKET and removes each through
 * deleteInstance, which falls back to store-level deletion when a normal remove throws.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomField extends Refactoring {
  /**
   * Returned by getName, so this text is the name saved as the applied refactoring.
   */
  private static final String NAME = "Migrate from old custom fields to new implementation and move to new package";
  /**
   * Batch size for convertInstances: each pass converts and deletes up to this many instances
   * before an intermediate commit.
   */
  private static final int PACKET = 100;
  protected static Log log = LogFactory.getLog(RefactoringCustomField.class);

  public String getName() {
    return NAME;
  }

  public void apply(final Entity metaDataEntity) {
    // toListSequence snapshots the fields first, because applyFor removes each field while the
    // walk is still going; the commit after each field flushes that field's migration on its own.
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomField")).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        applyFor(it);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    });
    // Logged after the loop, so these counts show old fields and instances the migration left in
    // place.
    if (log.isInfoEnabled())
      log.info("Old custom fields in base: " + QueryOperations.getSize(QueryOperations.queryGetAll("CustomField")));
    if (log.isInfoEnabled())
      log.info("Old custom fields instances in base: " + QueryOperations.getSize(QueryOperations.queryGetAll("CustomFieldInstance")));
    ApplicationMetaDataImpl applicationMetaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData");
    applicationMetaData.saveAsAppliedRefactoring(this.getName(), metaDataEntity);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * A field without a domain is either dropped, when none of its instances reach a project through
   * an issue, or becomes a read-only field filled by the jira converter. A field with a domain
   * gets a type chosen from the domain's entity type name and is filled by the domain converter.
   * Each path ends by removing the old field.
   */
  public void applyFor(final Entity field) {
    Entity domain = AssociationSemantics.getToOne(field, "domain");
    if (EntityOperations.equals(domain, null)) {
      Iterable<Entity> instances = QueryOperations.query(null, "CustomFieldInstance", new LinkEqual("field", field));
      Iterable<Entity> issues = QueryOperations.selectDistinct(instances, "issue");
      Iterable<Entity> projects = QueryOperations.selectDistinct(issues, "project");
      // Empty when no instance links to an issue that has a project, for example when every
      // instance lacks an issue; then nothing is migrated.
      if (QueryOperations.isEmpty(projects)) {
        if (log.isWarnEnabled())
          log.warn("Removed " + ((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)) + " it has " + QueryOperations.getSize(instances) + " instances");
        EntityOperations.remove(field);
        Sequence.fromIterable(instances).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
      } else {
        // The prototype is looked up by the old field's name, and the old jiraId is copied onto
        // it.
        Entity prototype = ((ReadOnlyFieldType) (ServiceLocator.getBean("readOnlyFieldType"))).getPrototype(((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
        PrimitiveAssociationSemantics.set(prototype, "jiraId", ((String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null)), String.class);
        // Commits the prototype and its jiraId before the batched conversion starts.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        convertInstances(instances, prototype, getJiraConverter());
        EntityOperations.remove(field);
      }
    } else {
      // Wrapped in Wrappers._T so the anonymous visitor below can read the type chosen in the if
      // chain through a final reference.
      final Wrappers._T<CustomFieldType> newType = new Wrappers._T<CustomFieldType>(null);
      // Matching is by prefix of the lowercased domain entity type, checked in this order: a type
      // "SingleEnumDomain" becomes "singleenumdomain" and selects singleEnumFieldType, and a type
      // matching none of the prefixes falls back to readOnlyFieldType.
      final String className = (domain.getType()).toLowerCase();
      if (className.startsWith("date")) {
        newType.value = (DateFieldType) ServiceLocator.getBean("dateFieldType");
      } else if (className.startsWith("integer")) {
        newType.value = (IntegerFieldType) ServiceLocator.getBean("integerFieldType");
      } else if (className.startsWith("singleenum")) {
        newType.value = (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
      } else if (className.startsWith("multienum")) {
        newType.value = (MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType");
      } else if (className.startsWith("text")) {
        newType.value = (StringFieldType) ServiceLocator.getBean("stringFieldType");
      } else {
        newType.value = (ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType");
      }
      final Entity prototype = newType.value.getPrototype(((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
      PrimitiveAssociationSemantics.set(prototype, "jiraId", ((String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null)), String.class);
      // Only projects whose customFields list contains this old field get a project field for the
      // new prototype.
      Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(QueryOperations.query(new StaticTypedIterableDecorator("CustomField", AssociationSemantics.getToMany(it, "customFields")), "CustomField", new SortByProperty(null, "_int_element_order_Project_customFields", true)), field);
        }
      }).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(final Entity it) {
          // For enum types the old field must have a bundle; without one this project gets no new
          // project field.
          if ((className.contains("enum")) && (EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null))) {
            return;
          }
          final Entity f = newType.value.getProjectCustomField(it, prototype);
          // A bundle-backed project field takes over the old field's bundle, cast to FieldBundle.
          if (DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
            Entity entity = AssociationSemantics.getToOne(field, "bundle");
            DirectedAssociationSemantics.setToOne(DnqUtils.cast(f, "BundleProjectCustomField"), "bundle", DnqUtils.cast(entity, "FieldBundle"));
          }
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      });
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Conversion runs only after the project fields exist, because the domain converter finds
      // the project field on the issue's project by prototype.
      convertInstances(QueryOperations.query(null, "CustomFieldInstance", new LinkEqual("field", field)), prototype, getDomainConverter());
      EntityOperations.remove(field);
    }
  }

  /**
   * Runs passes of up to PACKET instances, calling converter and then deleteInstance on each, and
   * stops after the first pass that finds none, so it relies on converted instances no longer
   * being returned by instances. The log shows pass number times PACKET: for 250 instances it logs
   * 100, 200, 300 and, on the final empty pass, 400.
   */
  private void convertInstances(Iterable<Entity> instances, Entity prototype, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> converter) {
    int skip = 0;
    boolean convert;
    do {
      convert = false;
      // The batch is copied to a list before its instances are deleted inside the loop.
      for (Entity i : Sequence.fromIterable((Iterable<Entity>) QueryOperations.take(instances, PACKET)).toListSequence()) {
        converter.invoke(i, prototype);
        deleteInstance(i);
        convert = true;
      }
      skip++;
      if (log.isInfoEnabled())
        log.info(skip * PACKET + " instances processed");
      // Commits after every pass, including the final empty one.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } while (convert);
  }

  /**
   * Sets an issue's new field value from an old instance, skipping instances with no values or no
   * issue. The project field is the first one on the issue's project whose prototype matches; a
   * bundle field gets one list of enum values, any other field gets a value set for each old
   * value.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getDomainConverter() {
    return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(final Entity instance, Entity prototype) {
        if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")))) {
          return;
        }
        final Entity issue = AssociationSemantics.getToOne(instance, "issue");
        if (EntityOperations.equals(issue, null)) {
          return;
        }
        final Entity projectCustomField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
        List<Object> values = ListSequence.fromList(new ArrayList<Object>());
        if (DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
          // Only old values whose field is itself a child of the project field's bundle survive:
          // values pointing at enum fields A and B, where the bundle holds only A, yield the list
          // [A].
          Iterable<Entity> fieldValues = QueryOperations.selectDistinct(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")), "field");
          for (final Entity enumField : Sequence.fromIterable(fieldValues)) {
            Entity f = DnqUtils.cast(QueryOperations.getFirst(Sequence.fromIterable(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle"), "children"))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return EntityOperations.equals(it, enumField);
              }
            })), "EnumField");
            if (!(EntityOperations.equals(f, null))) {
              ListSequence.fromList(values).addElement(f);
            }
          }
          // An empty list leaves the issue's value untouched.
          if (ListSequence.fromList(values).isNotEmpty()) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(values);
          }
        } else {
          Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              if (EntityOperations.equals(it, null)) {
                return;
              }
              Object value;
              // Date values take their "date" long, jira values take the whole list collectValues
              // builds from all of the instance's values, and any other type takes its "value"
              // property.
              if ((it.getType()).toLowerCase().startsWith("datefieldvalue")) {
                value = PrimitiveAssociationSemantics.get(it, "date", Long.class, null);
              } else if ((it.getType()).toLowerCase().startsWith("jira")) {
                value = collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")));
              } else {
                value = PrimitiveAssociationSemantics.get(it, "value", Object.class, null);
              }
              // A null value or a null prototype skips this old value without setting anything.
              if ((value == null) || (EntityOperations.equals(prototype, null))) {
                return;
              }
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(value);
            }
          });
        }
      }
    };
  }

  /**
   * Used for fields without a domain: the project field is looked up or created on the issue's
   * project, and the issue's value is set to everything collectValues gathers from the instance's
   * values.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getJiraConverter() {
    return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(final Entity instance, Entity prototype) {
        if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")))) {
          return;
        }
        final Entity issue = AssociationSemantics.getToOne(instance, "issue");
        if (EntityOperations.equals(issue, null)) {
          return;
        }
        final Entity projectCustomField = findOrCreateProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))));
      }
    };
  }

  /**
   * Zero numbers count as absent, and each value can add up to three items: a value with int 0,
   * long 5 and string "x" adds 5L and then "x".
   */
  public Iterable<Object> collectValues(Iterable<Entity> values) {
    final List<Object> list = ListSequence.fromList(new ArrayList<Object>());
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((Integer) PrimitiveAssociationSemantics.get(it, "int", Integer.class, null)) != 0) {
          ListSequence.fromList(list).addElement((Integer) PrimitiveAssociationSemantics.get(it, "int", Integer.class, null));
        }
        if (((Long) PrimitiveAssociationSemantics.get(it, "long", Long.class, null)) != 0) {
          ListSequence.fromList(list).addElement((Long) PrimitiveAssociationSemantics.get(it, "long", Long.class, null));
        }
        if (PrimitiveAssociationSemantics.get(it, "string", String.class, null) != null) {
          ListSequence.fromList(list).addElement((String) PrimitiveAssociationSemantics.get(it, "string", String.class, null));
        }
      }
    });
    return list;
  }

  /**
   * If a plain remove throws IllegalArgumentException, the instance's values are deleted one by
   * one through the store and its "values" links dropped, then remove is retried. If that also
   * throws, the instance is unlinked from its issue's customFields, when it has an issue, and
   * deleted through the store directly.
   */
  private void deleteInstance(Entity instance) {
    try {
      EntityOperations.remove(instance);
    } catch (IllegalArgumentException e) {
      Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(it);
        }
      });
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(instance, "values");
      try {
        EntityOperations.remove(instance);
      } catch (IllegalArgumentException ex) {
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(instance, "issue"), null))) {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinkRefactoring(AssociationSemantics.getToOne(instance, "issue"), "customFields", instance);
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(instance);
      }
    }
  }

  /**
   * Returns the first project field of p whose prototype is the given one; when there is none, the
   * prototype's type creates it in a nested session while the caller's session is suspended.
   */
  public Entity findOrCreateProjectCustomField(Entity p, final Entity prototype) {
    Entity projectCustomField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(p, "fields")), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.equals(projectCustomField, null)) {
      // create the project field in a separate session, suspending the current one meanwhile
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      // There may be no current session; then nothing is suspended or resumed.
      if (superSession != null) {
        TransientStoreUtil.suspend(superSession);
      }
      try {
        TransientStoreSession session = DnqUtils.beginTransientSession("findOrCreateProjectCustomField_0", false);
        try {
          projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(p, prototype);
        } catch (Throwable e) {
          // abort receives the exception; the RuntimeException below runs only if abort returns
          // normally.
          TransientStoreUtil.abort(e, session);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(session);
        }
      } finally {
        // The caller's session is resumed even when creation throws.
        if (superSession != null) {
          DnqUtils.resumeTransientSession(superSession);
        }
      }
    }
    return projectCustomField;
  }

}
