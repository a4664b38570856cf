/*
 * Picks the resolver that converts workflow values for a declared type or for a named entity
 * property. The type-based method builds an entity resolver or a primitive resolver from a
 * YTypeReference. The property-based methods try custom-field prototypes first, then issue link
 * types, then the entity's own metadata, and take the first match. Both paths look up an
 * EnumReferenceResolver by target type name in the map built by setEnumReferenceResolvers. The
 * property path also reads entity metadata from modelMetaData, so both setters must run before any
 * resolver is requested.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.SimplePropertyMetaDataImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.PropertyMetaData;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class ValueResolveUtil {
  // Schema source for property lookups; it is null until setModelMetaData is called.
  private ModelMetaData modelMetaData;
  // Resolvers keyed by type name. Asking for a type that has no registered resolver yields null,
  // and that null is handed to the created resolver as is.
  private Map<String, EnumReferenceResolver> enumReferenceResolvers;

  public ValueResolveUtil() {
  }

  // Entity types yield an EntityValueResolver that is told whether the reference holds many
  // values. Primitive types yield a SimpleValueResolver for the mapped primitive type name. Any
  // other kind of type ends in IllegalArgumentException rather than a null return.
  public TypedValueResolver getResolver(YTypeReference typeReference) {
    YType type = typeReference.getType();
    TypedValueResolver valueResolver = null;

    if (type instanceof YClazz) {
      YClazz yClazz = (YClazz) type;
      valueResolver = new EntityValueResolver(yClazz, typeReference.getCardinality().isMultiple(), enumReferenceResolvers.get(yClazz.getName()));

    } else if (type instanceof YPrimitiveType) {
      YPrimitiveType primitiveType = (YPrimitiveType) type;
      valueResolver = new SimpleValueResolver(YPrimitiveType.getPrimitiveTypeName(primitiveType.getName()));
    }

    if (valueResolver == null){
      throw new IllegalArgumentException("Can't find java class for type " + type.getName());
    }

    return valueResolver;
  }

  // A null or empty property name gets a resolver that only unwraps wrapper values. For an Issue,
  // the owning project is read from its "project" link and passed on so custom reference fields
  // resolve per project. Other entity types resolve with a null project.
  public ValueResolver getResolver(Entity entity, String propertyName) {
    if (StringUtils.isEmpty(propertyName)) {
      return new ValueResolverImpl();
    }

    Entity project = null;
    if (DnqUtils._instanceOf(entity, "Issue")) {
      project = AssociationSemantics.getToOne(DnqUtils.cast(entity, "Issue"), "project");
    }

    return this.getResolver(project, entity.getType(), propertyName);

  }

  // For an Issue, a custom field prototype with this name wins, and it is split into simple and
  // reference custom fields. Failing that, an issue link type with a matching name is used.
  // Failing both, and for every other entity type, the entity metadata decides: a simple property
  // gets a predefined-field resolver, and anything else is read as an association end of that
  // name.
  @SuppressWarnings({"ConstantConditions"})
  public jetbrains.youtrack.workflow.wrappers.PropertyValueResolver getResolver(Entity project, String entityType, @NotNull String propertyName) {
    jetbrains.youtrack.workflow.wrappers.PropertyValueResolver entityPropertyInfo = null;
    EntityMetaData entityMetaData = modelMetaData.getEntityMetaData(entityType);

    if (isEqual("Issue", entityType)) {
      Entity prototype = CustomFieldPrototypeImpl.findPrototype(propertyName);
      if (!EntityOperations.equals(prototype, null)) {
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof SimpleCustomFieldType) {
            entityPropertyInfo = new CustomSimpleFieldValueResolver(prototype);
        } else {
          // The association end is looked up by the prototype's id, not by propertyName.
          AssociationEndMetaData associationEndMetaData = entityMetaData.getAssociationEndMetaData(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
          entityPropertyInfo = new CustomReferenceFieldValueResolver(associationEndMetaData, project, prototype, enumReferenceResolvers.get(associationEndMetaData.getOppositeEntityMetaData().getType()));
        }
      } else {
        entityPropertyInfo = findLinkProperty(propertyName);
      }
    }
    // Also reached for an Issue when neither a custom field nor a link type matched.
    if (entityPropertyInfo == null) {
      PropertyMetaData propertyMetaData = entityMetaData.getPropertyMetaData(propertyName);
      if (propertyMetaData instanceof SimplePropertyMetaDataImpl) {
        entityPropertyInfo = new PredefinedSimpleFieldValueResolver((SimplePropertyMetaDataImpl) propertyMetaData, propertyName);
      } else {
        AssociationEndMetaData associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName);
        entityPropertyInfo = new ReferencePropertyValueResolver(associationEndMetaData, enumReferenceResolvers.get(associationEndMetaData.getOppositeEntityMetaData().getType()));
      }
    }
    return entityPropertyInfo;
  }

  // Outward names are searched across all link types and tried first, so a name that is one type's
  // outward name and another's inward name resolves as outward. Inward names only count for
  // directed types, and the boolean passed on records which direction matched. Returns null when
  // neither query finds a type.
  @Nullable
  public IssueLinkValueResolver findLinkProperty(String propertyName) {
    Entity linkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new PropertyEqual("outwardName", propertyName)));
    if (!EntityOperations.equals(linkType, null)) {
      return new IssueLinkValueResolver(propertyName, linkType, true, enumReferenceResolvers.get("Issue"));
    } else {
      linkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new And(new PropertyEqual("directed", true), new PropertyEqual("inwardName", propertyName))));
      if (!EntityOperations.equals(linkType, null)) {
        return new IssueLinkValueResolver(propertyName, linkType, false, enumReferenceResolvers.get("Issue"));
      }
    }
    return null;
  }

  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  // Rebuilds the map on every call, so earlier registrations are dropped. When two resolvers share
  // a type name, the later one in the list replaces the earlier.
  public void setEnumReferenceResolvers(List<EnumReferenceResolver> enumReferenceResolvers) {
    this.enumReferenceResolvers = MapSequence.fromMap(new HashMap<String, EnumReferenceResolver>());
    ListSequence.fromList(enumReferenceResolvers).visitAll(new IVisitor<EnumReferenceResolver>() {
      public void visit(EnumReferenceResolver it) {
        MapSequence.fromMap(ValueResolveUtil.this.enumReferenceResolvers).put(it.getTypeName(), it);
      }
    });
  }

  // Null-safe equality; two nulls count as equal.
  private static boolean isEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
