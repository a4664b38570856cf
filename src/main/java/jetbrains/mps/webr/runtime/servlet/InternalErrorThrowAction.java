package jetbrains.mps.webr.runtime.servlet;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.constants.GenConstants;
import webr.framework.runtime.response.ResponseAction;

/**
 * /_InternalErrorThrow, where MainServlet sends the browser after a fault: throws the exception it
 * kept in the session, so the container shows it on the error page (web.xml's Throwable page).
 */
public class InternalErrorThrowAction extends ActionFactory {
  public InternalErrorThrowAction() {
    super("_InternalErrorThrow");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new ActionController("_InternalErrorThrow", windowId, this) {
      protected ResponseAction doEnterAction() {
        Throwable e = BaseApplication.getSessionField(GenConstants.POSTPONED_EXCEPTION);
        if (e == null) {
          return ResponseFactory.getInstance().getNotFoundResponse("No error to show");
        }
        BaseApplication.setSessionField(GenConstants.POSTPONED_EXCEPTION, null);
        throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
      }
    };
  }
}
