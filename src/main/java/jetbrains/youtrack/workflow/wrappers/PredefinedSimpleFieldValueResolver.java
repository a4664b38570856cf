/*
 * Writes a plain or text property of an entity from a script value, using the property metadata's
 * primitive type name as the coercion target. set first refuses fields that the entityAccessUtil
 * bean reports as read-only. It then coerces the value and stores it with the association call
 * that matches the metadata kind.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.SimplePropertyMetaDataImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

public class PredefinedSimpleFieldValueResolver extends SimplePropertyValueResolver {
  private SimplePropertyMetaDataImpl propertyMetaData;

  public PredefinedSimpleFieldValueResolver(SimplePropertyMetaDataImpl propertyMetaData, String propertyName) {
    super(propertyName, propertyMetaData.getPrimitiveTypeName());
    this.propertyMetaData = propertyMetaData;
  }

  @Override
  public void set(Entity entity, Object value) {
    String typeName = entity.getType();
    // The read-only check runs before any conversion, so a read-only field throws whatever the
    // value is.
    if (((EntityAccessUtil) (ServiceLocator.getBean("entityAccessUtil"))).isFieldReadOnly(typeName, getPropertyName())) {
      throw new UnsupportedOperationException("Field " + getPropertyName() + " of type " + typeName + " is readonly.");
    }
    value = unwrap(value);
    // Null passes this check and is stored as null; any other value must be Comparable after
    // coercion.
    if (!(value instanceof Comparable) && value != null) {
      throw new IllegalArgumentException("Value should be of type Comparable.");
    }
    Comparable comparable = (Comparable) value;
    switch (propertyMetaData.getType()) {
      case PRIMITIVE:
        PrimitiveAssociationSemantics.set(entity, getPropertyName(), comparable);
        break;
      case TEXT:
        // TEXT fields need a String here; another Comparable fails the cast with a
        // ClassCastException.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, getPropertyName(), (String) comparable);
        break;
      default:
        // Metadata kinds other than PRIMITIVE and TEXT are rejected.
        throw new IllegalArgumentException("Fields of type " + propertyMetaData.getType() + " not supported.");
    }
  }
}
