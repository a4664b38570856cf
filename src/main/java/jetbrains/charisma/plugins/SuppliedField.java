package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

/**
 * A custom field the application supplies itself (priority, state, type, assignee, ...): its
 * prototype is made on first use, and its project fields on demand.
 */
public interface SuppliedField {
  String getFieldName();

  int getOrdinal();

  Entity getPrototype();

  /**
   * The prototype, created with its defaults when it does not exist yet.
   */
  Entity getPrototype(boolean attach);

  Entity getProjectField(Entity project, boolean create);
}
