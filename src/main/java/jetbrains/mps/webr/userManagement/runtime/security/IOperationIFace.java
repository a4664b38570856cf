package jetbrains.mps.webr.userManagement.runtime.security;

import jetbrains.exodus.database.Entity;

/**
 * Marks the persistent class of the operations that permissions grant.
 */
public interface IOperationIFace {
  /**
   * True when the operation o changes data (as opposed to reading it).
   */
  boolean isEditOperation(Entity o);

  int getOrdinal(Entity thisEntity);
}
