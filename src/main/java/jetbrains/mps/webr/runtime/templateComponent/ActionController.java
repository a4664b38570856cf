/*
 * Base for a controller action tied to one browser window. The constructor stamps the access time,
 * and isReadyToDie compares it against a fixed time-to-live. enterAction copies request parameters
 * into the action's map, checks the factory's access, and calls the subclass's doEnterAction or
 * returns a forbidden response. refreshAction repeats the check, and destroy clears the window's
 * session fields. Entry, refresh and exit lock on the controller itself.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.util.ApplicationManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.constants.GenConstants;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public abstract class ActionController implements Serializable {
  protected static Log log = LogFactory.getLog(ActionController.class);

  private String actionName;
  private String windowId;
  /**
   * Milliseconds since the epoch of the last touch; set at construction and by touch.
   */
  private Long lastAccess;
  private ActionFactory actionFactory;
  private Map<String, String> actionParameters;
  private IdParameter myIdParameter;

  protected ActionController(String actionName, String windowId, ActionFactory actionFactory) {
    this.actionName = actionName;
    this.windowId = windowId;
    this.actionFactory = actionFactory;
    touch();
  }

  protected void touch() {
    lastAccess = System.currentTimeMillis();
  }

  protected String[] getActionParameterNames() {
    return new String[0];
  }

  public boolean isReadyToDie() {
    // Dead once the current time passes lastAccess plus TIME_TO_LIVE; for example, touched at
    // 10000 with a TTL of 5000, it is ready to die from 15001 on.
    Long deathTime = lastAccess + GenConstants.TIME_TO_LIVE;
    return DateTimeOperations.compare(deathTime, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond());
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public boolean isStreamedOutput() {
    return ApplicationManager.getManager().isStreamedBuilderContext();
  }

  ResponseAction getForbiddenResponse() {
    return ResponseFactory.getInstance().
            getForbiddenResponse("No access to [" + actionName + "]");
  }

  /**
   * Each declared name is stored even when the request lacks it, so its value is then null; the id
   * parameter is added only when its value is non-empty.
   */
  private void saveActionParameters() {
    HttpServletRequest request = BaseApplication.getRequest();
    Map<String, String> actionParameters = getActionParameters();
    for (String actionParameterName : getActionParameterNames()) {
      MapSequence.fromMap(actionParameters).put(actionParameterName, request.getParameter(actionParameterName));
    }

    IdParameter idParameter = getIdParameter();
    if (idParameter != null) {
      String value = idParameter.getValue();
      if (StringUtils.isNotEmpty(value)) {
        MapSequence.fromMap(actionParameters).put(idParameter.getName(), value);
      }
    }
  }

  public ResponseAction enterAction() {
    synchronized (this) {
      if (log.isTraceEnabled()) {
        log.trace("Enter to action: " + actionName);
      }

      // Parameters are saved before the access check, so they are recorded even when the response
      // is forbidden.
      saveActionParameters();

      return securedRefreshResponse();
    }
  }

  public boolean checkAccess() {
    // A controller with no factory is always allowed.
    return actionFactory == null || actionFactory.hasAccess();
  }

  protected abstract ResponseAction doEnterAction();

  public ResponseAction refreshAction() {
    synchronized (this) {
      return (checkAccess() ? doRefreshAction() : getForbiddenResponse());
    }
  }

  /**
   * By default a refresh runs the same logic as entering the action.
   */
  protected ResponseAction doRefreshAction() {
    return doEnterAction();
  }

  public void destroy() {
    exitActionSafe();
  }

  @SuppressWarnings({"WeakerAccess"})
  public void exitActionSafe() {
    exitAction();
  }

  /**
   * Holding the controller's lock keeps clearing from overlapping an entry or refresh on the same
   * controller.
   */
  private void exitAction() {
    synchronized (this) {
      if (log.isTraceEnabled()) {
        log.trace("Clear session variables for windows id [" + getWindowId() + "]");
      }
      BaseApplication.clearSessionFieldsForWindowId(getWindowId());
    }
  }

  /**
   * Created lazily on first call and then reused, so saved parameters accumulate across entries.
   */
  public Map<String, String> getActionParameters() {
    if (actionParameters == null) {
      actionParameters = MapSequence.fromMap(new HashMap<String, String>());
    }
    return actionParameters;
  }

  @Deprecated
  @SuppressWarnings({"UnusedDeclaration"})
  protected TemplateComponent wrapWithLayoutComponent(final TemplateComponent nestedTemplateComponent, TBuilderContext builderContext, final Map<String, Object> rootMap) {
    return nestedTemplateComponent;
  }

  public String getWindowId() {
    return windowId;
  }

  public String getActionName() {
    return actionName;
  }

  public boolean isConcurrentAction() {
    return false;
  }

  /**
   * Two controllers match when their action names are equal and they share the very same factory
   * instance; the window id is not compared.
   */
  public boolean isSame(ActionController that) {
    if (that == null) return false;
    return this.getActionName().equals(that.getActionName())
            && this.actionFactory == that.actionFactory;
  }

  protected ResponseAction securedRefreshResponse() {
    if (checkAccess()) {
      return doEnterAction();
    }
    return getForbiddenResponse();
  }

  protected IdParameter getIdParameter() {
    return myIdParameter;
  }

  protected void setIdParameter(IdParameter value) {
    myIdParameter = value;
  }
}
