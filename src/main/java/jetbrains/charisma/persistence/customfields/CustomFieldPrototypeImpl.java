/*
 * Holds the persistent-class logic for custom field prototypes. A new prototype gets its name, the
 * class name of its type, the issue read and update permissions, an ordinal and default
 * visibility. Before each flush the name and aliases are checked. Reading, writing, filtering and
 * rendering values is handed to the CustomFieldType looked up from the stored type name.
 * Per-project ProjectCustomField entities in "instances" tie a prototype to projects, and access
 * checks intersect those projects with the ones a user may reach. Instance methods take the entity
 * as the trailing self argument, and run() registers the singleton that the static methods look
 * up.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CustomFieldPrototypeImpl extends BasePersistentClassImpl {
  /**
   * Key under which run() registers this object and under which constructor() fetches it back.
   */
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";
  /**
   * Prefix for ids built in updateId: for name "Priority" and field number 7 the id is
   * "__CUSTOM_FIELD__Priority_7".
   */
  private static final String CUSTOM_FIELD_PREFIX = "__CUSTOM_FIELD__";
  /**
   * Passed to StringUtils.containsNone as a character set, so every character in this string is
   * banned in names and aliases.
   */
  public static final String RESTRICTED_CHARACTERS = ":";

  public CustomFieldPrototypeImpl() {
  }

  @Override
  public void run() {
    // Makes DnqUtils.getPersistentClassInstance resolve "CustomFieldPrototype" to this object; the
    // static constructor() depends on this having run.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The ordinal is set to the size of a query over all CustomFieldPrototype entities.
   */
  protected Entity _constructor(final String name, final CustomFieldType type, final String entityType) {
    final Entity self = super._constructor(entityType);

    PrimitiveAssociationSemantics.set(self, "name", name, String.class);
    PrimitiveAssociationSemantics.set(self, "typeName", type.getClass().getName(), String.class);
    DirectedAssociationSemantics.setToOne(self, "readPermission", PermissionImpl.READ_ISSUE.get());
    DirectedAssociationSemantics.setToOne(self, "writePermission", PermissionImpl.UPDATE_ISSUE.get());
    PrimitiveAssociationSemantics.set(self, "ordinal", Integer.valueOf(QueryOperations.getSize(QueryOperations.queryGetAll("CustomFieldPrototype"))), Integer.class);
    PrimitiveAssociationSemantics.set(self, "defaultVisibility", Boolean.valueOf(true), Boolean.class);

    // Runs last because the id is built from the name, which must already be set; updateId writes
    // only while the id is still null.
    this.updateId(self);

    return self;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    // Only new or renamed entities are trimmed and checked against predefined field names;
    // trimming first means the check sees the trimmed name.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "name")) {
      PrimitiveAssociationSemantics.set(entity, "name", StringUtils.trim((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), String.class);

      if (PredefinedField.isPredefinedFieldName((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
        // Both branches carry the same message; for a removed entity the exception is built
        // without the entity reference.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("You can't use name [ " + PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " ] for custom field, as it is already used for predefined field.")) : new ConstraintsValidationException(new UserConstraintValidationException("You can't use name [ " + PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " ] for custom field, as it is already used for predefined field.", (TransientEntity) entity)));
      }
    }

    // Runs on every flush, not only on renames; commons-lang containsNone returns true for a null
    // name, so a null name passes.
    if (!StringUtils.containsNone((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), RESTRICTED_CHARACTERS))
      throw (EntityOperations.isRemoved(entity) ?
             new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field name")) :
        new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field name", (TransientEntity) entity)));

    // Aliases are split by AliasTokenizer and each one is checked; the first alias with a banned
    // character is named in the error.
    for (String alias : new AliasTokenizer((String) PrimitiveAssociationSemantics.get(entity, "aliases", String.class, null))) {
      if (!StringUtils.containsNone(alias, RESTRICTED_CHARACTERS)) {
        throw (EntityOperations.isRemoved(entity) ?
               new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field alias \"" + alias + "\"")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field alias \"" + alias + "\"", (TransientEntity) entity)));
      }
    }

    //will check different constraints if prototype is auto attached custom field
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "autoAttached", Boolean.class, false)) {
      // A missing autoAttached value reads as false; when it is set, the type validates the linked
      // "defaults" entity.
      getType(entity).checkAutoAttachedConstraints(AssociationSemantics.getToOne(entity, "defaults"));
    }
  }

  public String getNameWithId(final Entity self) {
    // For name "Priority" and id "__CUSTOM_FIELD__Priority_7" this yields
    // "Priority[__CUSTOM_FIELD__Priority_7]".
    return new StringBuilder((String) PrimitiveAssociationSemantics.get(self, "name", String.class, null)).append("[").append(getId(self)).append("]").toString();
  }

  public Iterable<FieldAlias> getAliases(final int beginOrdinal, final Entity self) {
    // The tokenizer turns the stored alias string into FieldAlias objects, with ordinals starting
    // at beginOrdinal.
    return new AliasTokenizer((String) PrimitiveAssociationSemantics.get(self, "aliases", String.class, null)).toFieldAliases(beginOrdinal);
  }

  public boolean isPrivate(final Entity self) {
    // A field counts as private if either its read or its write permission is the private variant.
    return EntityOperations.equals(AssociationSemantics.getToOne(self, "readPermission"), PermissionImpl.PRIVATE_READ_ISSUE.get()) ||
      EntityOperations.equals(AssociationSemantics.getToOne(self, "writePermission"), PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
  }

  public CustomFieldType getType(final Entity self) {
    // Every value method below goes through this lookup by stored class name, so changing
    // "typeName" changes how values are read and written.
    return ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getType((String) PrimitiveAssociationSemantics.get(self, "typeName", String.class, null));
  }

  public CustomFieldWrapper getWrapper(final Entity issue, final Entity field, final Entity self) {
    return getType(self).getFieldWrapper(issue, field);
  }

  public DefaultFieldValueRenderer getValueRenderer(final String nullValueText, final Entity self) {
    return getType(self).getValueRenderer(nullValueText);
  }

  public Entity getProjectCustomField(final Entity project, final Entity self) {
    // Picks the first instance of this prototype whose project link equals the given project.
    return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(self, "instances")), "ProjectCustomField", new LinkEqual("project", project)));
  }

  public Iterable<Entity> getProjects(final Entity self) {
    // Collects the projects of all instances, without duplicates.
    return QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(self, "instances")), "project");
  }

  public Iterable<Entity> getAccessibleProjects(final Entity user, final boolean read, final Entity self) {
    // The read flag chooses which permission the user must hold in a project: readPermission when
    // true, writePermission when false.
    return QueryOperations.intersect(getProjects(self), ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects((read ? AssociationSemantics.getToOne(self, "readPermission") : AssociationSemantics.getToOne(self, "writePermission")), user));
  }

  public void setValue(final Entity issue, final Object newValue, final Entity self) {
    getType(self).setValue(issue, self, newValue);
  }

  public void setValues(final Entity issue, final Iterable<Object> newValue, final Entity self) {
    getType(self).setValues(issue, self, newValue);
  }

  public Object getValue(final Entity issue, final Entity self) {
    return getType(self).getValue(issue, self);
  }

  public Object getValue(final Entity issue, final CustomFieldType expectedType, final Entity self) {
    CustomFieldType actualType = getType(self);
    // Types are compared by reference; a different type yields null instead of a value.
    return actualType == expectedType ? actualType.getValue(issue, self) : null;
  }

  public <T> Iterable<T> getValues(final Entity issue, final Entity self) {
    return (Iterable<T>) getType(self).getValues(issue, self);
  }

  public Iterable<Entity> filterIssues(final Iterable<Entity> issues, final Object candidate, final Entity self) {
    return getType(self).filterIssues(issues, self, candidate);
  }

  public String getId(final Entity self) {
    return (String) PrimitiveAssociationSemantics.get(self, "id", String.class, null);
  }

  public void updateId(final Entity self) {
    if (PrimitiveAssociationSemantics.get(self, "id", String.class, null) == null) {
      // The number comes from ApplicationMetaData.getCustomFieldNumber; because of the null check
      // the id is assigned only once and a later rename keeps it.
      PrimitiveAssociationSemantics.set(self, "id", CUSTOM_FIELD_PREFIX + PrimitiveAssociationSemantics.get(self, "name", String.class, null) + "_" + ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getCustomFieldNumber((Entity) ServiceLocator.getBean("applicationMetaData")), String.class);
    }
  }

  /**
   * True only when at least one project is in all three sets: the given projects, the projects
   * this field is attached to, and the projects where the user holds the chosen permission.
   */
  public boolean isAccessibleIn(final Iterable<Entity> projects, final Entity byUser, final boolean read, final Entity self) {
    Iterable<Entity> fieldProjects = QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(self, "instances")), "project");
    Iterable<Entity> accessibleProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(byUser, "User")).getProjects((read ? AssociationSemantics.getToOne(self, "readPermission") : AssociationSemantics.getToOne(self, "writePermission")), byUser);
    return !QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.intersect(projects, fieldProjects), accessibleProjects));
  }

  public boolean isMultivalue(final Entity self) {
    CustomFieldNode node = CustomFieldNode.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), self);
    // A field with no matching keyword node counts as single-valued.
    return node == null ? false : node.getCategory().isMultivalue();
  }

  public void changeType(final CustomFieldType type, final Entity self) {
    // Unregisters with the old type before "typeName" changes, because getType reads that
    // property; the second getType then returns the new type.
    getType(self).unregisterAssocation(self);
    PrimitiveAssociationSemantics.set(self, "typeName", type.getClass().getName(), String.class);
    getType(self).registerAssociation(self);
  }

  public void clone(final String newName, final Iterable<Entity> projects, final Entity self) {
    // The intermediate commit flushes the new prototype before the project fields are moved onto
    // it.
    Entity newPrototype = clone(newName, self);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    moveProjects(projects, self, newPrototype);
  }

  public Entity clone(final String newName, final Entity self) {
    return createModifiedClone(newName, getType(self), self);
  }

  public Entity createModifiedClone(final String newName, final CustomFieldType newType, final Entity self) {
    // constructor() sets the default permissions and visibility and a fresh ordinal and id; the
    // lines below overwrite the permissions and flags with copies from self.
    Entity newPrototype = constructor(newName, newType);

    // Defaults are cloned only when the source has a defaults entity.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(self, "defaults"), null)) {
      ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "defaults"), "CustomFieldDefaults")).clone(newPrototype, AssociationSemantics.getToOne(self, "defaults"));
    }
    DirectedAssociationSemantics.setToOne(newPrototype, "readPermission", AssociationSemantics.getToOne(self, "readPermission"));
    DirectedAssociationSemantics.setToOne(newPrototype, "writePermission", AssociationSemantics.getToOne(self, "writePermission"));
    PrimitiveAssociationSemantics.set(newPrototype, "defaultVisibility", PrimitiveAssociationSemantics.get(self, "defaultVisibility", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(newPrototype, "autoAttached", PrimitiveAssociationSemantics.get(self, "autoAttached", Boolean.class, false), Boolean.class);


    return newPrototype;
  }

  public String createStringFromValue(final Object value, final Entity self) {
    // Passes null as the null-value text and turns multi-value off, so one value is rendered at
    // PRIMITIVE detail.
    DefaultFieldValueRenderer renderer = getValueRenderer(null, self);
    renderer.setMultiValue(false);
    return renderer.getPresentation(value, DetalizationLevel.PRIMITIVE);
  }

  public static Entity constructor(final String name, final CustomFieldType type) {
    // Uses the singleton registered by run() to build an entity of this type.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, type, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> filterByType(final Iterable<Entity> customFieldPrototypes, final CustomFieldType type) {
    // Matches by type class name, so any two instances of the same type class select the same
    // prototypes.
    return QueryOperations.query(customFieldPrototypes, "CustomFieldPrototype", new PropertyEqual("typeName", type.getClass().getName()));
  }

  public static Iterable<Entity> getFieldsByTypeForProject(Entity project, final CustomFieldType fieldType) {
    // Gathers the distinct prototypes of the project's ProjectCustomField entities, then keeps
    // those of the given type.
    return filterByType((QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project)), "prototype")), fieldType);
  }

  public static boolean equals(final Object first, final Object second) {
    boolean equal;
    // If exactly one side is an Iterable, the result is false.
    if ((first instanceof Iterable) || (second instanceof Iterable)) {
      if ((first instanceof Iterable) && (second instanceof Iterable)) {
        Iterable<Entity> firstList = (Iterable<Entity>) first;
        Iterable<Entity> secondList = (Iterable<Entity>) second;
        // Equal when nothing in the first is missing from the second and the sizes match: [A,B]
        // and [B,A] are equal, but for [A] and [A,B] the exclude step is empty while the sizes are
        // 1 and 2.
        equal = QueryOperations.isEmpty(QueryOperations.exclude(firstList, secondList)) && (QueryOperations.getSize(firstList) == QueryOperations.getSize(secondList));
      } else {
        equal = false;
      }
    } else if (first instanceof Entity) {
      // Entities are compared with EntityOperations.equals; anything else uses ObjectUtils.equals,
      // which treats two nulls as equal.
      equal = EntityOperations.equals((Entity) first, second);
    } else {
      equal = ObjectUtils.equals(first, second);
    }
    return equal;
   }

  public static void clearValuesAndDelete(final Entity self) {
    // Rule engine checks are ignored for this thread during clearing and removal; the finally
    // block removes the ignore even if a step throws.
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      // Copies the instances into a list, then clears each project field's values before the
      // prototype itself is removed.
      Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(self, "instances"))).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(final Entity it) {
          ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).clearValuesSafe(it);
        }
      });
      // The prototype is removed only after its values are cleared, and the commit flushes both.
      EntityOperations.remove(self);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  public static void moveProjects(final Iterable<Entity> projects, final Entity from, final Entity to) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();

      for (final Entity p : Sequence.fromIterable(projects)) {
        // The project's field whose prototype is the source prototype; it is cloned onto the
        // target below.
        final Entity oldProjectField = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(p, "fields")), "ProjectCustomField", new LinkEqual("prototype", from)));
        final Entity newField = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(oldProjectField, "ProjectCustomField")).clone(to, oldProjectField);
        // Remembers canBeEmpty and forces it to true while values are moved, so the new field may
        // stay empty until issues are converted; it is restored after the conversion.
        boolean canBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null);
        PrimitiveAssociationSemantics.set(newField, "canBeEmpty", true, Boolean.class);

        // Every registered clone handler gets the old and new project fields before the old one is
        // deleted.
        ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldCloneHandlers")).getHandlers()).visitAll(new IVisitor<CustomFieldCloneHandler>() {
          public void visit(final CustomFieldCloneHandler it) {
            it.processClone(oldProjectField, newField);
          }
        });

        // cleanup
        AggregationAssociationSemantics.setManyToOne(null, "fields", "project", oldProjectField);
        // The old field is detached from the project and removed, and the commit makes that happen
        // before any issue values are copied.
        EntityOperations.remove(oldProjectField);
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        // add new values
        RefactoringUtil.doUnit("Converted %d issues from project " + PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>"), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          // Receives the batch size and takes at most that many issues for this call.
          public Integer invoke(Integer value) {
            int result = 0;
            // Builds the selection from project issues that the old prototype's filterIssues with
            // a null candidate does not match, narrowed to those that the new prototype's
            // filterIssues with null does match.
            for (Entity issue : Sequence.fromIterable(QueryOperations.take(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(to, "CustomFieldPrototype")).filterIssues(QueryOperations.exclude(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).filterIssues(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")), null, from)), null, to), value))) {
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(to, "CustomFieldPrototype")).setValues(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).getValues(issue, from), to);
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).setValue(issue, null, from);
              // For each selected issue the old values are copied to the new prototype and the old
              // value is set to null before counting it.
              result++;
            }
            // Returns how many issues were converted in this call.
            return result;
          }
        }, "Clone custom field");
        // Puts back the canBeEmpty value saved before the conversion.
        PrimitiveAssociationSemantics.set(newField, "canBeEmpty", canBeEmpty, Boolean.class);
      }
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  public static Entity findPrototype(final String name) {
    // Looks up by exact name and returns the first match.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)));
  }

  public static Entity findProjectCustomField(final Iterable<Entity> projectCustomFields, final String prototypeId) {
    // Matches by the linked prototype's generated id, not by its name.
    return QueryOperations.getFirst(QueryOperations.query(projectCustomFields, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("id", prototypeId), "CustomFieldPrototype")));
  }
}
