/*
 * Turns stored projects and their custom fields into the metadata the workflow editor reads.
 * loadProject walks a project's fields, derives each field's value type from its prototype, and
 * fills a bundle map the caller supplies and may share across calls, so a bundle used by several
 * fields or projects is described once. getYTypes joins the primitive type names with the entity
 * classes from EntityAccessUtil, which comes from the setter or, when none was set, from the
 * service locator on each call.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Describes projects to the workflow editor: each project's custom fields with the type of their
 * values, the bundles of values they take, and the types a rule may use.
 */
public class CustomFieldsAccessControl {
  /**
   * May stay null; getEntityAccessUtil then looks the bean up instead.
   */
  private EntityAccessUtil entityAccessUtil;

  public CustomFieldsAccessControl() {
  }

  public void setEntityAccessUtil(EntityAccessUtil entityAccessUtil) {
    this.entityAccessUtil = entityAccessUtil;
  }

  /**
   * The project by short name with its fields. Each bundle a field uses is added to bundles under
   * its name, once.
   */
  public YProject loadProject(Entity project, Map<String, YBundle> bundles) {
    YProject result = new YProject((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
    // Each ProjectCustomField of the project becomes one field of the result, in the order the
    // association yields them.
    for (Entity field : Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields"))).toListSequence()) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      CustomFieldPrototypeImpl prototypeImpl = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
      // Multi-value fields get cardinality 0..N and all others 0..1, both built on the same value
      // type.
      boolean multi = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isMultivalue(field);
      YType valueType = getValueType(prototypeImpl.getType(prototype), prototypeImpl.getId(prototype));
      String bundleName = null;
      Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
      // A field without a bundle is still added, with a null bundle name.
      if (!(EntityOperations.equals(bundle, null))) {
        bundleName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
        // The first field that names a bundle fixes its recorded value type and values; later
        // fields with the same bundle name leave the entry as it is, even when their value type
        // differs.
        if (bundleName != null && !(bundles.containsKey(bundleName))) {
          bundles.put(bundleName, new YBundle(bundleName, valueType.getName(), getBundleValues(bundle)));
        }
      }
      result.addField((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), new YTypeReference(valueType, (multi ? YCardinality._0_N : YCardinality._0_1)), bundleName);
    }
    return result;
  }

  /**
   * The primitive types, then the entity types with their callable methods.
   */
  public List<YType> getYTypes() {
    List<YType> types = new ArrayList<YType>();
    for (String name : YPrimitiveType.getPrimitiveTypes()) {
      // Type names that map to no Java class are left out of the list.
      if (YPrimitiveType.getPrimitiveTypeClass(name) != null) {
        types.add(new YPrimitiveType(name));
      }
    }
    // Entity types follow the primitives, in the order EntityAccessUtil keeps them.
    types.addAll(getEntityAccessUtil().getClasses());
    return types;
  }

  /**
   * A simple field takes a primitive type; a field of entities takes the type at the other end of
   * the issue's link named by the prototype id.
   */
  private YType getValueType(CustomFieldType type, String prototypeId) {
    if (type instanceof SimpleCustomFieldType) {
      // A simple type name with no primitive mapping falls back to "string".
      String primitive = YPrimitiveType.getPrimitiveTypeName(type.getName());
      return new YPrimitiveType(primitive != null ? primitive : "string");
    }
    // For an entity field, the Issue association named by the prototype id gives the entity type
    // at its other end.
    EntityMetaData issueMetaData = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue");
    AssociationEndMetaData end = (issueMetaData == null ? null : issueMetaData.getAssociationEndMetaData(prototypeId));
    // Without that metadata or association, the field type's own name is used, or "Entity" when
    // the type is null.
    return new YClazz(end == null ? (type == null ? "Entity" : type.getName()) : end.getOppositeEntityMetaData().getType());
  }

  /**
   * The names of the bundle's elements (its "children"); bundles of users and groups give none.
   */
  private static List<String> getBundleValues(Entity bundle) {
    List<String> values = new ArrayList<String>();
    EntityMetaData metaData = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(bundle.getType());
    // A bundle type with no "children" association yields an empty list instead of failing on the
    // lookup.
    if (metaData != null && metaData.getAssociationEndMetaData("children") != null) {
      for (Entity element : Sequence.fromIterable((Iterable<Entity>) AssociationSemantics.getToMany(bundle, "children")).toListSequence()) {
        values.add((String) PrimitiveAssociationSemantics.get(element, "name", String.class, null));
      }
    }
    return values;
  }

  private EntityAccessUtil getEntityAccessUtil() {
    // Nothing is cached here, so without injection every call goes to the service locator.
    return (entityAccessUtil != null ? entityAccessUtil : (EntityAccessUtil) ServiceLocator.getBean("entityAccessUtil"));
  }
}
