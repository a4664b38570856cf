package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.concurrent.ConcurrentHashMap;
import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;

/**
 * Every new session starts with an empty map of the queries QueryFetcher pages through.
 */
public class QueryInfosSessionVariableInitializer implements SessionVariableInitializer {
  @Override
  public Object getInitialValue() {
    return new ConcurrentHashMap<String, QueryFetcher.QueryInfo>();
  }
}
