/*
 * Runs every HTTP request through one pipeline: doPost, doPut and doDelete delegate to doGet,
 * which counts the request, decodes the URI, strips the context path and asks the central
 * manager's request processors, in order, for a ResponseAction. Per-request state is opened by
 * BaseApplication.startRequestProcessing and closed in a finally block, together with the log MDC
 * entry and the thread name. Exceptions from a response action, and processor exceptions on ajax
 * requests, become a redirect to an internal-error action, with the exception stored in the
 * session. Subclasses supply an index URI and call startInit/endInit and startDestory/endDestroy
 * as pairs around their lifecycle.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.runtime.util.ApplicationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public abstract class MainServlet extends HttpServlet {
  /**
   * Shared by all subclasses loaded with this class and atomic because the container calls doGet
   * concurrently.
   */
  static private AtomicLong REQUESTS_COUNT = new AtomicLong(0);
  /**
   * Class-load time in milliseconds, the base of the requests-per-second average.
   */
  static private long START = System.currentTimeMillis();

  public CentralManager getCentralManager() {
    return ApplicationManager.getManager();
  }

  public static long getRequestsCount() {
    return REQUESTS_COUNT.longValue();
  }

  public static double getRequestsPerSecond() {
    // Average over the whole time since class load, not a recent window: 5000 requests over 10000
    // ms give 5000 / 10000 * 1000 = 500.0. With zero elapsed milliseconds the double division
    // gives Infinity, or NaN when no requests were counted.
    return (double) getRequestsCount() / (System.currentTimeMillis() - START) * 1000d;
  }

  private static final Log log = LogFactory.getLog(MainServlet.class);

  protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Counted before any validation, so malformed or rejected requests are included.
    REQUESTS_COUNT.incrementAndGet();

    // Must run before any parameter is read, here or in the processors, or the body is not decoded
    // as UTF-8.
    request.setCharacterEncoding("UTF-8");

    final String url;
    try {
      // A decoding failure answers 400 and returns before any request state is opened, so no
      // cleanup is needed.
      url = UrlUtil.decode(request.getRequestURI(), "UTF-8");
    } catch (Exception e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Requested uri is malformed");
      return;
    }

    final String contextPath = request.getContextPath();
    // A decoded URI not under the context path aborts with a bare RuntimeException, also before
    // any state is opened.
    if (!url.startsWith(contextPath)) {
      throw new RuntimeException();
    }

    // With context path "/app" and url "/app/issue/1" the uri is "/issue/1"; the root context ""
    // leaves it unchanged.
    final String uri = url.substring(contextPath.length());
    final RequestUri requestUri = new RequestUri(contextPath, uri);

    try {
      // Removed in finally so pooled threads don't carry this servlet's config into log lines of
      // later work.
      MDC.put(BaseApplication.MDC_SERVLET_CONTEXT_KEY, getServletConfig());

      String debugUri = null;
      // debugUri is built only with info logging on; otherwise it stays null and the finish
      // message is skipped as well.
      if (log.isInfoEnabled()) {
        debugUri = uri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        if ("POST".equals(request.getMethod())) {
          // Shows which POST event was fired, e.g. "/issue/1?x=2 [save]".
          String eventName = request.getParameter("event_");
          if (eventName != null) {
            debugUri += " [" + eventName + "]";
          }
        }

        Thread.currentThread().setName("http request: " + debugUri);
        log.info("Start processing request " + debugUri);
      }

      // Opens the per-request state closed in finally; the start time read next gives the duration
      // in the finish log.
      BaseApplication.startRequestProcessing(request, response, this);
      Long startRequestProcessingTime = BaseApplication.getStartRequestProcessingTime();

      ResponseAction responseAction = processRequest(requestUri);
      // No applicable processor returned an action, so a not-found response is sent instead of
      // failing.
      if (responseAction == null) {
        String message = String.format("No response action for uri: %s", uri);
        responseAction = ResponseFactory.getInstance().getNotFoundResponse(message);
        log.error(message);
      }
      if (log.isTraceEnabled()) {
        log.trace("Response type: " + responseAction.getClass().getName());
      }

      // Exceptions from the action are handled inside executeResponseAction; exceptions from
      // processRequest reach the container after the finally cleanup.
      executeResponseAction(response, responseAction);

      if (log.isInfoEnabled()) {
        log.info(String.format("Finish processing request %s in %dms",
            debugUri, (System.currentTimeMillis() - startRequestProcessingTime)));
      }
    } finally {
      BaseApplication.finishRequestProcessing();
      if (log.isInfoEnabled()) {
        // The thread keeps the last request's name with a "last " prefix until the next request
        // renames it.
        Thread.currentThread().setName("last " + Thread.currentThread().getName());
      }
      MDC.remove(BaseApplication.MDC_SERVLET_CONTEXT_KEY);
    }
  }

  /**
   * Any other Throwable, Errors included, is logged and replaced by the internal-error redirect;
   * only the exception itself and its immediate cause are checked for EOFException, and an
   * exception from the redirect itself propagates.
   */
  private void executeResponseAction(HttpServletResponse response, ResponseAction responseAction) throws IOException {
    try {
      responseAction.doAction(response);
    } catch (Throwable e) {
      // EOF errors are only traced; anything else redirects to the internal error action
      if (e instanceof EOFException || e.getCause() instanceof EOFException) {
        log.trace(e, e);
      } else {
        log.error(e, e);

        // Stored in the session because the redirect is served by a later request.
        BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
        getInternalErrorResponse().doAction(response);
      }
    }
  }

  /**
   * Redirect to the "_InternalErrorThrow" action URL, shared by the action-failure path and the
   * ajax branch of processRequest.
   */
  private ResponseAction getInternalErrorResponse() {
    return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getActionUrl("_InternalErrorThrow"));
  }

  protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }


  /**
   * Unlike doGet and doPost this is not final, so subclasses may replace it; by default PUT shares
   * the GET pipeline.
   */
  protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }


  protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * A non-null value redirects requests for the root there; the default null sends them to the
   * processors.
   */
  protected String getIndexUri() {
    return null;
  }

  private ResponseAction processRequest(RequestUri requestUri) {
    ResponseAction retResponseAction = null;
    // Both count as root: with context "/app", "/app" gives "" and "/app/" gives "/".
    if ("/".equals(requestUri.getShortUri()) || "".equals(requestUri.getShortUri())) {
      String indexUri = getIndexUri();
      if (indexUri != null) {
        retResponseAction = ResponseFactory.getInstance().getRedirectResponse(indexUri);
      }
    }

    if (retResponseAction == null) {
      // Processors are tried in the manager's order; the first applicable one that returns
      // non-null wins, and an applicable one returning null lets the search go on.
      for (RequestProcessor requestProcessor : BaseApplication.getCentralManager().getRequestProcessors()) {
        if (requestProcessor.isApplicable(requestUri)) {
          if (log.isTraceEnabled()) {
            log.trace("Processing with " + requestProcessor);
          }
          try {
            retResponseAction = requestProcessor.processRequest(requestUri);
          } catch (RuntimeException e) {
            // For ajax requests a processor's RuntimeException becomes the internal-error redirect
            // with the exception kept in the session; for other requests it is rethrown out of
            // doGet.
            if (ResponseFactory.isXMLHttpRequest()) {
              log.error("Ajax error while processing request with [" + requestProcessor + "]. Redirect to blue screen.", e);
              BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
              return getInternalErrorResponse();
            } else {
              throw e;
            }
          }
          if (retResponseAction != null) {
            if (log.isTraceEnabled()) {
              log.trace("Got response from " + requestProcessor);
            }
            break;
          }
        }
      }
    }

    return retResponseAction;
  }


  /**
   * Opens BaseApplication's servlet-init phase, which endInit closes.
   */
  protected final void startInit() {
    Thread.currentThread().setName("init servlet");

    BaseApplication.startServletInit(this);
  }

  protected final void endInit() {
    BaseApplication.finishServletInit();
  }

  /**
   * Opens the destroy phase, which endDestroy closes.
   */
  protected final void startDestory() {
    Thread.currentThread().setName("destroy servlet");
    BaseApplication.startServletDestroy(this);
  }

  protected final void endDestroy() {
    BaseApplication.finishServletDestroy();
  }
}
