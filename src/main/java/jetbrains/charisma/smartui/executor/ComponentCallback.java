/*
 * Keeps a per-session registry, in the session field "issue2components", that maps each issue
 * entity to one ComponentCallback. create registers a new instance for an executor's issue, and
 * dispose removes it. UI code obtains the instance with getCallback and registers handlers keyed
 * by field name. A FieldRequiredException for that issue is then routed to the handler for its
 * field, which receives the exception message, and true is returned when a handler took it.
 */
package jetbrains.charisma.smartui.executor;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class ComponentCallback {
  protected static Log log = LogFactory.getLog(ComponentCallback.class);

  /**
   * Handlers are keyed by property or field name, so registering the same name again replaces the
   * earlier handler.
   */
  private Map<String, _FunctionTypes._void_P1_E0<? super String>> componentToCallBack = MapSequence.fromMap(new HashMap<String, _FunctionTypes._void_P1_E0<? super String>>());
  private CustomIssueExecutor executor;

  /**
   * The constructor is private, so instances come only from create.
   */
  private ComponentCallback(CustomIssueExecutor executor) {
    this.executor = executor;
  }

  /**
   * Returns false when no handler is registered for the field, which lets the caller treat the
   * exception another way.
   */
  private boolean handleFieldRequiredException(FieldRequiredException fre) {
    _FunctionTypes._void_P1_E0<? super String> callback = MapSequence.fromMap(componentToCallBack).get(fre.getFieldName());
    if (callback != null) {
      trace("Handle field required by component callback " + callback);
      callback.invoke(fre.getMessage());
      return true;
    }
    return false;
  }

  public void register(String propertyName, _FunctionTypes._void_P1_E0<? super String> callback) {
    MapSequence.fromMap(componentToCallBack).put(propertyName, callback);
  }

  private void trace(String msg) {
    // Messages are prefixed with the issue's id in brackets, and the id is looked up only when
    // trace logging is on.
    if (log.isTraceEnabled())
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(executor.getIssue(), "Issue")).getId(executor.getIssue()) + "] " + msg);
  }

  static void create(CustomIssueExecutor executor) {
    if (log.isTraceEnabled())
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(executor.getIssue(), "Issue")).getId(executor.getIssue()) + "] Register callbacks");

    // The session map is created on the first create call in a session.
    if (((Map) BaseApplication.getSessionField("issue2components", false)) == null) {
      BaseApplication.setSessionField("issue2components", MapSequence.fromMap(new HashMap()), false);
    }
    // An existing entry for the same issue is replaced, which discards the handlers registered on
    // it.
    MapSequence.fromMap(((Map) BaseApplication.getSessionField("issue2components", false))).put(executor.getIssue(), new ComponentCallback(executor));
  }

  static void dispose(CustomIssueExecutor executor) {
    // Does nothing when create was never called in this session.
    if (((Map) BaseApplication.getSessionField("issue2components", false)) != null) {
      if (log.isTraceEnabled())
        log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(executor.getIssue(), "Issue")).getId(executor.getIssue()) + "] Unregister callbacks");
      MapSequence.fromMap(((Map) BaseApplication.getSessionField("issue2components", false))).removeKey(executor.getIssue());
    }
  }

  public static ComponentCallback getCallback(Entity issue) {
    return (ComponentCallback) MapSequence.fromMap(((Map) BaseApplication.getSessionField("issue2components", false))).get(issue);
  }

  static boolean handleFieldRequiredException(Entity issue, FieldRequiredException e) {
    if (log.isTraceEnabled())
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "] Handle exception: " + e.getClass().getName() + ": " + e.getMessage());
    ComponentCallback callback = (ComponentCallback) MapSequence.fromMap(((Map) BaseApplication.getSessionField("issue2components", false))).get(issue);
    if (callback != null)
      return callback.handleFieldRequiredException(e);
    return false;
  }
}
