package jetbrains.mps.webr.runtime.templateComponent;

/**
 * An executor whose session outlives one request; it is aborted when its component is destroyed
 * without having been committed.
 */
public interface SessionExecutor extends ITransactionExecutor {
}
