/*
 * Callbacks run on the request's thread at the start and end of each request.
 */
package webr.framework.controller;

public interface BaseApplicationListener {

  public void startRequestProcessing();

  public void finishRequestProcessing();
}
