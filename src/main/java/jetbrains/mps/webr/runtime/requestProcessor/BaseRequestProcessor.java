/*
 * Shared base of the request processors here; it keeps the dependent processors map that
 * RequestProcessor asks for and hands it back exactly as it was set.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import webr.framework.controller.requestProcessor.RequestProcessor;

/**
 * Keeps the dependent processors map every processor carries.
 */
abstract class BaseRequestProcessor implements RequestProcessor {
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  /**
   * The given map is stored directly and is not copied.
   */
  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    dependentRequestProcessors = precedingRequestProcessors;
  }
}
