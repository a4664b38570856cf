/*
 * Implements the behaviour of a per-project custom field entity, which binds a field prototype to
 * a project. Most value work (reading, rendering, filtering and writing issue values) is handed to
 * the CustomFieldPrototypeImpl found through the field's "prototype" link, resolved again on each
 * call. The handler holds no per-field state: each method takes the field entity as its last
 * argument, and one instance is registered for the type through run. Subclasses supply default
 * values, string parsing and the default-update decision, and the base versions throw. Removal
 * uses a fixed order: clear values in committed batches, remove the entity, then commit again.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Shared handler: every instance method reads the links and properties of the entity passed to it,
 * so one registered object can serve all ProjectCustomField entities.
 */
public class ProjectCustomFieldImpl extends BasePersistentClassImpl {

  /**
   * Type name used both to register this handler in run and to create and look up entities in the
   * static constructor.
   */
  private static String __ENTITY_TYPE__ = "ProjectCustomField";

  /**
   * Registers this object with DnqUtils so getPersistentClassInstance can return it; the static
   * constructor finds its handler only through that lookup.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the entity and links it into project.fields and prototype.instances, and adds the
   * prototype to the project's prototypes. nullValueText comes from generateEmptyFieldText, and
   * canBeEmpty starts true, so the first flush check only needs that text to be non-empty.
   */
  protected Entity _constructor(Entity project, Entity prototype, String entityType) {
    Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "nullValueText", generateEmptyFieldText(prototype), String.class);
    AggregationAssociationSemantics.setManyToOne(project, "fields", "project", entity);
    UndirectedAssociationSemantics.setManyToOne(prototype, "instances", "prototype", entity);
    PrimitiveAssociationSemantics.set(entity, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
    // When the project keeps its own field order, the new field's ordinal is the project's field
    // count, read after the aggregation link above has been set.
    if (((Boolean) PrimitiveAssociationSemantics.get(project, "fieldsSorted", Boolean.class, null))) {
      PrimitiveAssociationSemantics.set(entity, "ordinal", Long.valueOf(AssociationSemantics.getToManySize(project, "fields")), Integer.class);
    }
    DirectedAssociationSemantics.createToMany(project, "prototypes", prototype);
    return entity;
  }

  /**
   * cleanup runs before super.destructor, so issue values are nulled while the field's prototype
   * and project links can still be read.
   */
  public void destructor(Entity entity) {
    cleanup(entity);
    super.destructor(entity);
  }

  /**
   * Flush rule: a field that cannot be empty needs at least one non-null default value, and a
   * field that can be empty needs non-empty nullValueText; whichever check fails aborts the flush
   * with a ConstraintsValidationException.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (!(Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) {
      // a field that can't be empty needs at least one non-null default value
      boolean hasDefault = false;
      for (Object o : Sequence.fromIterable(getDefaultValues(entity))) {
        if (o != null) {
          hasDefault = true;
          break;
        }
      }
      if (!hasDefault) {
        // A removed entity is not attached to the exception; a live one is passed as a
        // TransientEntity so the error refers to it.
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't use null default value")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't use null default value", (TransientEntity) entity));
      }
    } else if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't use empty null value text")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't use empty null value text", (TransientEntity) entity));
    }
  }

  /**
   * Takes all issues of the field's project and excludes those the prototype's filterIssues
   * matches for a null value, leaving the issues that hold a value for this field.
   */
  public Iterable<Entity> getIssuesWithValues(Entity entity) {
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.getToOne(entity, "project")));
    return QueryOperations.exclude(issues, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).filterIssues(issues, null, AssociationSemantics.getToOne(entity, "prototype")));
  }

  /**
   * Filters the issues of the field's project by the given value, using the prototype's
   * filterIssues.
   */
  public Iterable<Entity> filterIssues(Object value, Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).filterIssues(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues")), value, AssociationSemantics.getToOne(entity, "prototype"));
  }

  /**
   * Renders the issue's value with this field's nullValueText at BASIC detail; the next two
   * methods differ only in using FULL and PRIMITIVE.
   */
  public String getValuePresentation(Entity issue, Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValueRenderer((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), AssociationSemantics.getToOne(entity, "prototype")).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(entity, "prototype")), DetalizationLevel.BASIC);
  }

  public String getFullValuePresentation(Entity issue, Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValueRenderer((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), AssociationSemantics.getToOne(entity, "prototype")).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(entity, "prototype")), DetalizationLevel.FULL);
  }

  public String getValueString(Entity issue, Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValueRenderer((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), AssociationSemantics.getToOne(entity, "prototype")).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(entity, "prototype")), DetalizationLevel.PRIMITIVE);
  }

  /**
   * Parses the string through the registered handler for this entity's type, so a subclass's
   * createValueFromString is used, and stores the result through the prototype.
   */
  public void setValueString(Entity issue, String value, Entity entity) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(entity, "ProjectCustomField")).createValueFromString(value, entity), AssociationSemantics.getToOne(entity, "prototype"));
  }

  /**
   * The base field has no bundle and returns null.
   */
  public Entity getBundle(Entity entity) {
    return null;
  }

  /**
   * The colour comes from the prototype's wrapper built for this issue and field.
   */
  public FieldColor getColor(Entity issue, Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getWrapper(issue, entity, AssociationSemantics.getToOne(entity, "prototype")).getColor();
  }

  /**
   * Must be overridden. The base throws NullPointerException for a null entity and
   * UnsupportedOperationException otherwise; the flush check, moveValue and the default-value
   * methods depend on it.
   */
  public Iterable<Object> getDefaultValues(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Must be overridden, with the same two exceptions as getDefaultValues; setValueString and
   * createValueFromStringSequence rely on it.
   */
  public Object createValueFromString(String value, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Multi-value is decided by the prototype's type, not by the field itself.
   */
  public boolean isMultivalue(Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).isMultiValue();
  }

  /**
   * Makes the field nullable so the flush check will not demand a default, clears defaults and
   * commits. It then repeatedly takes up to 100 issues that still hold a value, nulls each one and
   * commits, stopping at the first empty pack. For example, 250 issues with values are handled as
   * 100, 100 and 50, and a fourth query that returns nothing ends the loop.
   */
  public void clearValuesSafe(Entity entity) {
    final Entity entity_f = entity;
    PrimitiveAssociationSemantics.set(entity, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
    clearDefaults(entity);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    boolean notEmpty;
    do {
      notEmpty = false;
      // toListSequence fixes the pack as a list before the values that selected these issues are
      // changed.
      Iterable<jetbrains.exodus.database.Entity> pack = Sequence.fromIterable(QueryOperations.take(getIssuesWithValues(entity_f), 100)).toListSequence();
      if (!(QueryOperations.isEmpty(pack))) {
        notEmpty = true;
        Sequence.fromIterable(pack).visitAll(new IVisitor<jetbrains.exodus.database.Entity>() {
          public void visit(jetbrains.exodus.database.Entity it) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "prototype"), "CustomFieldPrototype")).setValue(it, null, AssociationSemantics.getToOne(entity_f, "prototype"));
          }
        });
        // A commit after each pack keeps each transaction to at most 100 issue updates.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    } while (notEmpty);
  }

  /**
   * Nulls this field's value on every issue that has one, in a single pass with no intermediate
   * commits, unlike clearValuesSafe.
   */
  private void cleanup(Entity entity) {
    final Entity entity_f = entity;
    Sequence.fromIterable(getIssuesWithValues(entity_f)).visitAll(new IVisitor<jetbrains.exodus.database.Entity>() {
      public void visit(jetbrains.exodus.database.Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "prototype"), "CustomFieldPrototype")).setValue(it, null, AssociationSemantics.getToOne(entity_f, "prototype"));
      }
    });
  }

  /**
   * Parses each string with createValueFromString and drops null results, so if one of three
   * strings yields null the result holds two values; an empty input gives an empty list.
   */
  public Iterable<Object> createValueFromStringSequence(Iterable<String> values, Entity entity) {
    List<Object> vals = ListSequence.fromList(new ArrayList<Object>());
    for (String v : Sequence.fromIterable(values)) {
      Object val = createValueFromString(v, entity);
      if (val != null) {
        ListSequence.fromList(vals).addElement(val);
      }
    }
    return vals;
  }

  /**
   * The base field ignores extra parameters.
   */
  public void setAdditionalParameters(Map<String, String> params, Entity entity) {
  }

  /**
   * Returns a new empty map on each call.
   */
  public Map<String, String> getAdditionalParameters(Entity entity) {
    return MapSequence.fromMap(new HashMap<String, String>());
  }

  /**
   * The base field reports false.
   */
  public boolean isSimple(Entity entity) {
    return false;
  }

  /**
   * Only when the value cannot follow the issue to the target project is it replaced. If that
   * project has a field for the same prototype, that field's defaults are used; otherwise the
   * values are set to an empty sequence.
   */
  public void moveValue(Entity issue, Entity project, Entity entity) {
    if (!(canMoveValue(project, entity))) {
      Entity newProjectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(entity, "prototype"));
      if (!(EntityOperations.equals(newProjectCustomField, null))) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newProjectCustomField, "ProjectCustomField")).getDefaultValues(newProjectCustomField), AssociationSemantics.getToOne(entity, "prototype"));
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.<Object>emptyList()), AssociationSemantics.getToOne(entity, "prototype"));
      }
    }
  }

  /**
   * Returns false for a null project and true for the field's own project. For another project,
   * returns true when it has a field with the same prototype.
   */
  protected boolean canMoveValue(Entity project, Entity entity) {
    if (EntityOperations.equals(project, null)) {
      return false;
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), project)) {
      return true;
    }
    return !(QueryOperations.isEmpty(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))));
  }

  /**
   * When the project sorts its own fields this returns the field's ordinal; otherwise it returns
   * the prototype's ordinal.
   */
  public int getOrdinal(Entity entity) {
    return ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "fieldsSorted", Boolean.class, null)) ? ((Integer) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null)) : (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "ordinal", Integer.class, null);
  }

  /**
   * Checks the prototype's read permission for the current resident user within the field's
   * project.
   */
  public boolean isReadAccessible(Entity entity) {
    return isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "prototype"), "readPermission"), CurrentUserResidence.getResident(), entity);
  }

  public boolean isWriteAccessible(Entity entity) {
    return isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "prototype"), "writePermission"), CurrentUserResidence.getResident(), entity);
  }

  /**
   * Issue-level check: passes the operation of the prototype's write permission to the issue's own
   * isAccessible for the current resident user.
   */
  public boolean isWriteAccessible(Entity issue, Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "prototype"), "writePermission"), "operation"), CurrentUserResidence.getResident(), issue);
  }

  /**
   * Chooses between the read and write checks.
   */
  public boolean isAccessible(boolean read, Entity entity) {
    return read ? isReadAccessible(entity) : isWriteAccessible(entity);
  }

  /**
   * Permission is evaluated by the user's handler and scoped to the field's project.
   */
  private boolean isAccessible(Entity permission, Entity user, Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, AssociationSemantics.getToOne(entity, "project"), user);
  }

  /**
   * Builds a field for the given prototype in the same project through the prototype's type, then
   * copies canBeEmpty, nullValueText and ordinal. Nothing else is copied here.
   */
  public Entity clone(Entity prototype, Entity entity) {
    Entity newField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(AssociationSemantics.getToOne(entity, "project"), prototype);
    PrimitiveAssociationSemantics.set(newField, "canBeEmpty", (Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(newField, "nullValueText", (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(newField, "ordinal", (Integer) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null), Integer.class);
    return newField;
  }

  /**
   * An editor registered with customFieldEditorManager for this field takes precedence; otherwise
   * the prototype type's editor template is used.
   */
  public String getEditorTemplateName(Entity entity) {
    CustomFieldEditor cfe = ((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).get(entity);
    if (cfe != null) {
      return cfe.getEditorTemplateName();
    }
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).getEditor();
  }

  /**
   * Same precedence as getEditorTemplateName, for the mobile template.
   */
  public String getEditorMobileTemplateName(Entity entity) {
    CustomFieldEditor cfe = ((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).get(entity);
    if (cfe != null) {
      return cfe.getEditorMobileTemplateName();
    }
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).getEditorMobile();
  }

  /**
   * Hook called by clearValuesSafe; the base clears nothing.
   */
  protected void clearDefaults(Entity entity) {
  }

  /**
   * Concatenates "_", the persistent id and the type name with no separator, so id X and type name
   * T give "_XT".
   */
  public String getTypeDependentId(Entity entity) {
    return "_" + DnqUtils.toPersistentId(entity) + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).getName();
  }

  /**
   * Must be overridden, with the same two exceptions as getDefaultValues;
   * processDefaultValuesChange consults it.
   */
  protected boolean shouldUpdateDefaultValues(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Two cases. When the field cannot be empty and is either new or has just had canBeEmpty
   * changed, every issue in the project with no value gets the defaults. Otherwise, if
   * shouldUpdateDefaultValues agrees, only project drafts with empty summary and description get
   * them.
   */
  protected void processDefaultValuesChange(Entity entity) {
    final Entity entity_f = entity;
    if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) && (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "canBeEmpty"))) {
      try {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.getToOne(entity_f, "project")))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "prototype"), "CustomFieldPrototype")).getValues(it, AssociationSemantics.getToOne(entity_f, "prototype"))).isEmpty();
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "prototype"), "CustomFieldPrototype")).setValues(it, getDefaultValues(entity_f), AssociationSemantics.getToOne(entity_f, "prototype"));
          }
        });
      } finally {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } else if (shouldUpdateDefaultValues(entity_f)) {
      // Only blank drafts are refilled, so drafts where a summary or description has been typed
      // keep their values.
      Sequence.fromIterable(IssueImpl.getDrafts(AssociationSemantics.getToOne(entity_f, "project"))).where(new IWhereFilter<jetbrains.exodus.database.Entity>() {
        public boolean accept(jetbrains.exodus.database.Entity it) {
          return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(it, "summary", String.class, null)) && StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(it, "description"));
        }
      }).visitAll(new IVisitor<jetbrains.exodus.database.Entity>() {
        public void visit(jetbrains.exodus.database.Entity issue) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity_f, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity_f), AssociationSemantics.getToOne(entity_f, "prototype"));
        }
      });
    }
  }

  /**
   * Sets defaults on the project's issues that match the prototype type's filter for a null value.
   * The work runs through RefactoringUtil.doUnit, while the rule engine ignores this thread.
   */
  public void setDefaultValuesToIssuesWithNullValue(final Entity entity) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer count) {
          // Each call takes at most count matching issues of the project, sets the defaults on
          // each and returns how many it handled, which fills the "%d" of the progress message.
          Iterable<jetbrains.exodus.database.Entity> issuesToProcess = QueryOperations.take(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).filterIssues(QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.getToOne(entity, "project"))), AssociationSemantics.getToOne(entity, "prototype"), null), count);
          int processed = 0;
          for (jetbrains.exodus.database.Entity issue : Sequence.fromIterable(issuesToProcess)) {
            processed++;
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
          }
          return processed;
        }
      }, "Set default values for field " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)));
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Static factory: finds the handler registered in run under the type name and delegates to
   * _constructor.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  /**
   * Lazily keeps the fields for which isAccessible(read) holds, which checks the current resident
   * user.
   */
  public static Iterable<Entity> applyPermissions(Iterable<Entity> customFields, final Entity user, final boolean read) {
    return Sequence.fromIterable(customFields).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isAccessible(read, it);
      }
    });
  }

  /**
   * Defaults to the read check.
   */
  public static Iterable<Entity> applyPermissions(Iterable<Entity> customFields, Entity user) {
    return applyPermissions(customFields, user, true);
  }

  /**
   * While the rule engine ignores this thread, clears values in committed batches, removes the
   * field and commits. The finally block removes the ignore mark even if any step throws.
   */
  public static void clearValuesAndDelete(Entity field) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).clearValuesSafe(field);
      EntityOperations.remove(field);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }

  }

  /**
   * Builds "No " plus the lowercased prototype name, so a prototype named "Fix Version" gives "No
   * fix version".
   */
  public static String generateEmptyFieldText(Entity prototype) {
    return "No " + ((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).toLowerCase();
  }
}
