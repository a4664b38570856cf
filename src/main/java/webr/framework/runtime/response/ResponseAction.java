package webr.framework.runtime.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * What a request gets as its answer: MainServlet runs doAction once the request is processed.
 */
public interface ResponseAction {
  void doAction(HttpServletResponse response) throws IOException;
}
