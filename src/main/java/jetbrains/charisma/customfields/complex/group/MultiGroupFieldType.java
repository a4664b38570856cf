/*
 * Defines the multi-value user-group custom field type. An issue's value is the set of user groups
 * reached through an undirected many-to-many Issue–UserGroup association whose name is the
 * prototype's id. registerAssociation adds that association to the model metadata, and the
 * getters, setters, filters and selectValues all go through the link with that name. Search
 * keywords, the renderer and the field wrapper are supplied by the parser, renderer and wrapper
 * classes it creates.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiGroupFieldType extends CustomFieldType<Entity, Iterable<Entity>> {
  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserMultiGroupField>(this) {
      protected ParserMultiGroupField toField(Entity prototype) {
        return new ParserMultiGroupField(prototype);
      }
    };
  }

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return GroupProjectCustomFieldImpl.constructor(project, prototype);
  }

  public DefaultFieldValueRenderer getValueRenderer(String emptyValue) {
    return new GroupFieldValueRenderer(emptyValue, isMultiValue());
  }

  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneGroupField(this);
  }

  /**
   * Reads the link named by the prototype's id directly, so it is an empty to-many result when no
   * group is set.
   */
  public Iterable<Entity> getValue(Entity issue, Entity prototype) {
    return AssociationSemantics.<Entity>getToMany(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    return Sequence.<Entity>fromIterable(this.getValue(issue, prototype)).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }

    });
  }

  /**
   * Always clears the existing links first; a null argument therefore leaves the issue with no
   * groups. Both ends of the link use the same prototype id as their name.
   */
  public void setValue(final Entity issue, Entity prototype, Iterable<Entity> groups) {
    final String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    UndirectedAssociationSemantics.clearManyToMany(issue, id, id);
    if (groups != null) {
      Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(issue, id, id, it);
        }
      });
    }
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> groups) {
    this.setValue(issue, prototype, Sequence.<Object>fromIterable(groups).<Entity>select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return DnqUtils.cast(it, "UserGroup");
      }

    }));
  }

  public boolean isMultiValue() {
    return true;
  }

  /**
   * A null values argument selects issues with no group in this field. Otherwise the result is the
   * union of the per-group matches, starting from an empty typed set. For values A and B, it
   * returns issues linked to A or to B, and an empty values list yields no issues.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Iterable<Entity> values) {
    String prototypeId = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    if (values == null) {
      return QueryOperations.query(issues, "Issue", (new LinkEqual(prototypeId, null)));
    } else {
      Iterable<Entity> filtered = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      for (Entity v : Sequence.fromIterable(values)) {
        filtered = QueryOperations.union(filtered, QueryOperations.query(issues, "Issue", (new LinkEqual(prototypeId, v))));
      }
      return filtered;
    }
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, final Entity value) {
    return QueryOperations.query(issues, "Issue", (new LinkEqual(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), value)));
  }

  /**
   * Text conversion is not supported at this level, and both directions return null.
   */
  public Iterable<Entity> createValueFromString(String value) {
    return null;
  }

  public String createStringFromValue(Iterable<Entity> value) {
    return null;
  }

  /**
   * Sorts by group name ascending using plain String ordering, which is case-sensitive, unlike
   * compare.
   */
  public Iterable<Object> sortValues(Iterable<Object> values) {
    return values = Sequence.<Object>fromIterable(values).sort(new ISelector<Object, Comparable<?>>() {
      public Comparable<?> select(Object it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "UserGroup"), "name", String.class, "All Users");
      }

    }, true);
  }

  /**
   * Compares group names ignoring case; "admins" and "Admins" compare as equal.
   */
  public int compare(Object val1, Object val2) {
    String val1_name = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(val1, "UserGroup"), "name", String.class, "All Users");
    String val2_name = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(val2, "UserGroup"), "name", String.class, "All Users");
    return val1_name.compareToIgnoreCase(val2_name);
  }

  public CustomFieldWrapper<Entity, Iterable<Entity>> getFieldWrapper(Entity i, Entity field) {
    return new MultiGroupFieldWrapper(i, field);
  }

  /**
   * Collects the distinct groups linked to any of the given issues through this field's
   * association.
   */
  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    String prototypeId = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    return QueryOperations.selectManyDistinct(issues, prototypeId);
  }

  /**
   * Adds the association only if the metadata does not already have it under this id, so a
   * repeated registration does not add it twice. Both ends allow 0..n.
   */
  @Override
  public void registerAssociation(Entity prototype) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    if (!(((ModelMetaDataImpl) metaData).hasAssociation("Issue", "UserGroup", id))) {
      metaData.addAssociation("Issue", "UserGroup", AssociationType.Undirected, id, AssociationEndCardinality._0_n, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }

  @Override
  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }
}
