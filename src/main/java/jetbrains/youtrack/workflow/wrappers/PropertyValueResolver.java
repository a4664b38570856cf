/*
 * Value resolver that also names its target type and property and can write a value into an
 * entity.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.database.Entity;

public interface PropertyValueResolver extends TypedValueResolver {
  String getTypeName();

  String getPropertyName();

  void set(Entity entity, Object value);
}
