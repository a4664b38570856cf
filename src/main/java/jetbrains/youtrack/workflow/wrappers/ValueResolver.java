/*
 * Turns a workflow-facing value back into its underlying object.
 */
package jetbrains.youtrack.workflow.wrappers;

public interface ValueResolver {
  Object unwrap(Object value);
}
