/*
 * Wraps a custom field prototype entity as a parser field. The constructor reads the entity's name
 * and ordinal and appends the prototype's own aliases to those the base class set up. Instance
 * methods delegate to the stored prototype for identity, visibility and "has field" checks, where
 * "has" is the complement of the empty-field test. The static helpers read the "CATEGORY" keyword
 * bundle through its prefix tree and return the categories of CustomFieldNode entries that pass a
 * predicate: featured, visually filterable, or filterable and accessible to a user.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public abstract class CategorizedCustomField extends BaseCustomField {
  /**
   * Persistent prototype entity that every delegating method (visibility, id, emptiness, access)
   * reads from.
   */
  private Entity customFieldPrototype;
  /**
   * The prototype's own ordinal, stored unshifted; getOrdinal adds the custom-field offset and
   * setOrdinal can replace it after construction.
   */
  private int ordinal;

  /**
   * The flags are folded into a bitmask with AliasFlag.toMask before reaching the private
   * constructor.
   */
  public CategorizedCustomField(Entity field, AliasFlag... flags) {
    this(field, AliasFlag.toMask(flags));
  }

  /**
   * Defaults to FieldAlias.ALL, so the field is registered with every alias flag set.
   */
  public CategorizedCustomField(Entity field) {
    this(field, FieldAlias.ALL);
  }

  private CategorizedCustomField(Entity field, int mask) {
    super((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null), mask);
    // At this point aliases holds whatever the base constructor built from the name; the
    // prototype's extra aliases are appended after them, not substituted.
    aliases = Sequence.fromIterable(aliases).concat(Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getAliases(1, field)));

    customFieldPrototype = field;
    // The value is cast to Integer and unboxed, so a null ordinal on the entity would throw here.
    ordinal = (Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null);
  }

  public Entity getCustomFieldPrototype() {
    return this.customFieldPrototype;
  }

  @Override
  public int getOrdinal() {
    // Shifts custom fields past the predefined range: a prototype with stored ordinal 3 sorts at
    // CUSTOM_FIELD_ORDINAL + 3.
    return PredefinedField.CUSTOM_FIELD_ORDINAL + ordinal;
  }

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  @Override
  public Iterable<Entity> filterHasField(Context context, Entity me) {
    // Builds the set of issues that have a value by taking all issues and excluding those where
    // this prototype's field is empty.
    Iterable<Entity> emptyIssues = filterEmptyField(QueryOperations.queryGetAll("Issue"), customFieldPrototype);
    return QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), emptyIssues);
  }

  @Override
  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    // Per-issue counterpart of filterHasField; both are the negation of the empty-field test, so
    // they agree on which issues qualify.
    return !matchesEmptyField(issue, customFieldPrototype);
  }

  @Override
  public boolean isVisible(Entity visibility) {
    // Visibility is kept per prototype inside the PropertyVisibility entity, so all wrappers of
    // the same prototype share it.
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).isVisible(customFieldPrototype, visibility);
  }

  @Override
  public void setVisible(Entity visibility, boolean value) {
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).setVisible(customFieldPrototype, value, visibility);
  }

  /**
   * Off by default; subclasses that return true are picked up by getFilterFields and
   * getAccessibleFilterFields.
   */
  protected boolean supportVisualFiltering() {
    return false;
  }

  @Override
  public String getUniqueId() {
    // Identity comes from the prototype, so two instances wrapping the same prototype report the
    // same id.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getId(customFieldPrototype);
  }

  @Override
  public Iterable<String> getCommandTreeKeys() {
    // The base keys come first, followed by any extra keys the customFieldEditorManager bean
    // supplies for this field.
    return Sequence.fromIterable(super.getCommandTreeKeys()).concat(Sequence.fromIterable(((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).getAdditionalTreeKeys(this))
    );
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // Empty-value filters get a prototype and project check here; every other value type is left
    // to the base class.
    if (value instanceof EmptyCustomFieldFilterCreator) {
      EmptyCustomFieldFilterCreator efc = (EmptyCustomFieldFilterCreator) value;
      // Rejects an empty-value filter whose value belongs to a different prototype before any
      // project check runs.
      if (!(EntityOperations.equals(customFieldPrototype, AssociationSemantics.getToOne(efc.getFilterValue(), "prototype")))) {
        return false;
      }
      return acceptsFieldValue(projects, efc.getFilterValue());
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  /**
   * True only when a project using the value lies among the projects the current user may read for
   * this prototype, narrowed to contextProjects if that is non-empty. Example: readable {A,B},
   * context {B,C} gives {B}; a value used in {B} passes, one used only in {A} fails. An empty
   * context means no narrowing.
   */
  protected final boolean acceptsFieldValue(final Iterable<Entity> contextProjects, final Iterable<Entity> projectsUsingValueForPrototype) {
    Iterable<Entity> accessibleProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(AssociationSemantics.getToOne(customFieldPrototype, "readPermission"),
        CurrentUserResidence.getResident());

    Iterable<Entity> accessibleContextProjects = accessibleProjects;
    if (!QueryOperations.isEmpty(contextProjects)) {
      accessibleContextProjects = QueryOperations.intersect(accessibleProjects, contextProjects);
    }

    // Returning early when nothing is readable skips the second intersection.
    if (QueryOperations.isEmpty(accessibleContextProjects)) {
      return false;
    }

    Iterable<Entity> intersect = QueryOperations.intersect(projectsUsingValueForPrototype, accessibleContextProjects);
    return !QueryOperations.isEmpty(intersect);
  }

  public static Iterable<BaseField> getOneLineVisibleFields() {
    return Sequence.<BaseField>singleton(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getParserField());
  }

  /**
   * Returns the categories of CustomFieldNode entries whose category alias carries aliasFlag and
   * has a non-blank alias, and whose prototype is accessible to user in at least one project. When
   * filterProjects is non-empty, only accessible projects inside it count.
   */
  public static Iterable<BaseField> getFeaturedFields(final Entity user, final Iterable<Entity> filterProjects, final AliasFlag aliasFlag) {
    final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode v) {
        boolean result = false;
        if (v instanceof CustomFieldNode) {
          CustomFieldNode node = (CustomFieldNode) v;

          if (node.getCategoryAlias().is(aliasFlag) && StringUtils.isNotBlank(node.getCategoryAlias().getAlias())) {
            Iterable<Entity> accessibleProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(node.getCategory().getCustomFieldPrototype(), "CustomFieldPrototype")).getAccessibleProjects(user, true, node.getCategory().getCustomFieldPrototype());
            if (!QueryOperations.isEmpty(filterProjects)) {
              accessibleProjects = QueryOperations.intersect(accessibleProjects, filterProjects);
            }
            result = !QueryOperations.isEmpty(accessibleProjects);
          }
        }

        return result;
      }
    };
    // The callback walks every descendant value under the prefix tree's root iterator and maps
    // each matching node to its category. Unlike getAccessibleFilterFields, the list is not
    // de-duplicated.
    Iterable<BaseField> result = ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).read("CATEGORY", new _FunctionTypes._return_P1_E0<List<BaseField>, PrefixIterable>() {
      public List<BaseField> invoke(PrefixIterable prefixTree) {
        PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
        List<BaseField> baseFields = ListSequence.<BaseField>fromListWithValues(new ArrayList<BaseField>(), Sequence.fromIterable(iterator.getDescendantValues(predicate)).select(new ISelector<BaseFieldNode, BaseField>() {
          public BaseField select(BaseFieldNode it) {
            return it.getCategory();
          }
        }));
        return baseFields;
      }
    });
    return result;
  }

  /**
   * Lists the categories of all CustomFieldNode entries that support visual filtering, with no
   * user or project access check.
   */
  public static Iterable<BaseField> getFilterFields() {
    final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode v) {
        boolean result = false;
        if (v instanceof CustomFieldNode) {
          CustomFieldNode node = (CustomFieldNode) v;
          result = node.getCategory().supportVisualFiltering();
        }

        return result;
      }
    };
    Iterable<BaseField> result = ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).read("CATEGORY", new _FunctionTypes._return_P1_E0<List<BaseField>, PrefixIterable>() {
      public List<BaseField> invoke(PrefixIterable prefixTree) {
        PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
        List<BaseField> baseFields = ListSequence.<BaseField>fromListWithValues(new ArrayList<BaseField>(), Sequence.fromIterable(iterator.getDescendantValues(predicate)).select(new ISelector<BaseFieldNode, BaseField>() {
          public BaseField select(BaseFieldNode it) {
            return it.getCategory();
          }
        }));
        return baseFields;
      }
    });
    return result;
  }

  /**
   * Like getFilterFields, but also requires the prototype to be accessible to user in some
   * project. The result is de-duplicated with distinct().
   */
  public static Iterable<BaseField> getAccessibleFilterFields(final Entity user) {
    final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode v) {
        boolean result = false;
        if (v instanceof CustomFieldNode) {
          CustomFieldNode node = (CustomFieldNode) v;
          // The && short-circuits, so the access query over all projects runs only for fields that
          // support visual filtering.
          result = node.getCategory().supportVisualFiltering() && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(node.getCategory().getCustomFieldPrototype(), "CustomFieldPrototype")).isAccessibleIn(QueryOperations.queryGetAll("Project"), user, true, node.getCategory().getCustomFieldPrototype());
        }

        return result;
      }
    };
    Iterable<BaseField> result = ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).read("CATEGORY", new _FunctionTypes._return_P1_E0<List<BaseField>, PrefixIterable>() {
      public List<BaseField> invoke(PrefixIterable prefixTree) {
        PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
        List<BaseField> baseFields = ListSequence.<BaseField>fromListWithValues(new ArrayList<BaseField>(), Sequence.fromIterable(iterator.getDescendantValues(predicate)).select(new ISelector<BaseFieldNode, BaseField>() {
          public BaseField select(BaseFieldNode it) {
            return it.getCategory();
          }
        }).distinct());
        return baseFields;
      }
    });
    return result;
  }
}
