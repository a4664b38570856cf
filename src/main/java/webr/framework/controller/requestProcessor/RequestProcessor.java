package webr.framework.controller.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.url.RequestUri;

import webr.framework.runtime.response.ResponseAction;

/**
 * One stage of request handling. MainServlet asks the processors of CentralManager in order; the
 * first applicable one that answers with a non-null action wins, null lets the next one try.
 */
public interface RequestProcessor {
  boolean isApplicable(RequestUri requestUri);

  ResponseAction processRequest(RequestUri requestUri);

  Map<RequestProcessor, String> getDependentRequestProcessors();

  void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors);
}
