/*
 * Serves files under the static HTML area when the central manager has static HTML enabled.
 * isApplicable and processRequest each resolve the URI tail to a file through ServletUtil. Paths
 * ending in ".html" are sent as text from StaticFtlUtil. Other files are streamed raw with a MIME
 * type from the servlet context, and unresolved paths get a not-found response. Each response is
 * built as a ResponseAction whose doAction writes to the servlet response later.
 */
package jetbrains.mps.webr.runtime.staticHtml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class StaticHtmlRequestProcessor implements RequestProcessor {
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public StaticHtmlRequestProcessor() {
  }

  /**
   * Returns false whenever static HTML is off, without touching the file system; otherwise it
   * returns true only if the tail from element 0 maps to an existing file.
   */
  public boolean isApplicable(RequestUri requestUri) {
    requestUri.getElement(0);
    boolean applicable = false;
    if (BaseApplication.getCentralManager().isUsingStaticHtml()) {
      String path = requestUri.getTail(0);
      File file = ServletUtil.getHtmlFile(path);
      applicable = file != null;
    }
    return applicable;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  /**
   * Stores the given map as-is, so later changes to it by the caller show through
   * getDependentRequestProcessors.
   */
  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(final RequestUri requestUri) {
    final String path = requestUri.getTail(0);
    final File file = ServletUtil.getHtmlFile(path);

    ResponseAction responseAction;

    // The file is looked up again here rather than reusing the isApplicable result, so a file
    // removed in between yields the not-found branch.
    if (file != null) {
      if (path.endsWith(".html")) {
        responseAction = getFtlResponse(path, file);
      } else {
        // other file type
        responseAction = new ResponseAction() {
          // The MIME type is guessed from the request path, and the stream is closed in finally
          // even when copying to the client fails.
          public void doAction(HttpServletResponse response) throws IOException {
            ServletContext servletContext = BaseApplication.getServlet().getServletContext();
            response.setContentType(servletContext.getMimeType(path));
            FileInputStream in = new FileInputStream(file);
            try {
              IOUtils.copy(in, response.getOutputStream());
            } finally {
              in.close();
            }
          }
        };
      }
    } else {
      responseAction = ResponseFactory.getInstance().getNotFoundResponse("Resource [" + path + "] was not found");
    }
    return responseAction;
  }

  /**
   * Builds an HTML response in three steps: read the file, scan its tokens into rootMap, then wrap
   * the text in the default layout using those values. The layout step needs rootMap filled first.
   */
  private static ResponseAction getHtmlResponse(final String path, final File file) {

    // A mutable holder is used so the anonymous ResponseAction below reads the text as reassigned
    // by the layout step.
    final Wrappers._T<String> text = new Wrappers._T<String>(StaticHtmlUtil.getText(file));

    // Parse tokens of the html code
    Map<String, Object> rootMap = MapSequence.fromMap(new HashMap<String, Object>());
    HtmlScanner.scan(text.value, rootMap);

    // Process layout
    text.value = StaticHtmlUtil.getDefaultLayoutText(text.value, rootMap);

    ResponseAction responseAction = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        ServletContext servletContext = BaseApplication.getServlet().getServletContext();
        response.setContentType(servletContext.getMimeType(path));
        IOUtils.copy(new StringReader(text.value), response.getOutputStream());
      }
    };
    return responseAction;
  }

  /**
   * The text is read once when the response is built, keyed by path, and the same string is
   * written each time doAction runs.
   */
  private static ResponseAction getFtlResponse(final String path, final File file) {
    final String text = StaticFtlUtil.getText(path);
    ResponseAction responseAction = new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        ServletContext servletContext = BaseApplication.getServlet().getServletContext();
        response.setContentType(servletContext.getMimeType(path));
        IOUtils.copy(new StringReader(text), response.getOutputStream());
      }
    };
    return responseAction;
  }

}
