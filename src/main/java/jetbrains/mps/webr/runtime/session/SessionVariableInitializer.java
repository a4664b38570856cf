package jetbrains.mps.webr.runtime.session;

/**
 * Gives the first value of a session variable (CentralManager.getSessionVariableInitializers,
 * by variable name); BaseApplication.getSessionField asks it when the session has no value yet.
 */
public interface SessionVariableInitializer {
  Object getInitialValue();
}
