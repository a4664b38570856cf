package jetbrains.mps.webr.userManagement.runtime.security;

/**
 * Marks the persistent class of the operations that permissions grant.
 */
public interface IOperationIFace {
}
