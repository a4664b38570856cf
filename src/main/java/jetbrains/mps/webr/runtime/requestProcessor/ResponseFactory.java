package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

/**
 * The answers a request can get. Answers to page events (XMLHttpRequests) are scripts for the
 * page (getJsResponseFactory); a redirect is then a script that changes the page's location.
 */
public class ResponseFactory {
  private static final ResponseFactory INSTANCE = new ResponseFactory();
  private static final JsResponseFactory JS_INSTANCE = new JsResponseFactory();
  private static final String UTF8 = "UTF-8";

  protected ResponseFactory() {
  }

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JS_INSTANCE;
  }

  /**
   * Whether the current request is an XMLHttpRequest: a page event (a request to /_events) or one
   * whose X-Requested-With header says so. The body is not read.
   */
  public static boolean isXMLHttpRequest() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return false;
    }
    if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
      return true;
    }
    String uri = request.getRequestURI();
    String events = request.getContextPath() + "/" + EventRequestProcessor.EVENTS;
    return uri != null && uri.regionMatches(true, 0, events, 0, events.length()) && (uri.length() == events.length() || uri.charAt(events.length()) == '/');
  }

  /**
   * For an event, the commands collected for the page (BaseApplication.getCompositeCommand());
   * otherwise the current page again.
   */
  public ResponseAction getDefaultResponse() {
    if (isXMLHttpRequest() && BaseApplication.getCompositeCommand() != null) {
      return BaseApplication.getCompositeCommand();
    }
    return getRedirectSelfResponse();
  }

  public ResponseAction getRedirectResponse(final String url) {
    if (isXMLHttpRequest()) {
      return JS_INSTANCE.getRedirectResponse(url);
    }
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.sendRedirect(response.encodeRedirectURL(url));
      }
    };
  }

  /**
   * The page the request came from: the referring page for an event, the requested URL otherwise.
   */
  public ResponseAction getRedirectSelfResponse() {
    if (isXMLHttpRequest()) {
      return JS_INSTANCE.getEvalResponse("window.location.reload()");
    }
    HttpServletRequest request = BaseApplication.getRequest();
    String query = request.getQueryString();
    return getRedirectResponse(request.getRequestURI() + (query != null ? "?" + query : ""));
  }

  public ResponseAction getForbiddenResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_FORBIDDEN, message);
  }

  public ResponseAction getBadRequestResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_BAD_REQUEST, message);
  }

  public ResponseAction getNotFoundResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_NOT_FOUND, message);
  }

  public ResponseAction getNotImplementedServerErrorResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, message);
  }

  public ResponseAction getInternalServerErrorResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
  }

  private static ResponseAction getErrorResponse(final int status, final String message) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.sendError(status, message);
      }
    };
  }

  /**
   * A page: HTML text, never cached.
   */
  public ResponseAction getHtmlResponse(String html) {
    return getTextResponse(html, "text/html");
  }

  /**
   * Text of that content type (text/html, text/xml, application/json ...), in UTF-8, never cached.
   */
  public ResponseAction getTextResponse(final String text, final String contentType) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setContentType(contentType);
        response.setCharacterEncoding(UTF8);
        CacheControlUtil.setNonCacheableHeaders(response);
        byte[] bytes = (text == null ? "" : text).getBytes(UTF8);
        response.setContentLength(bytes.length);
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
      }
    };
  }

  /**
   * XML that the builder writes for the root map (feeds, OpenSearch descriptions), rendered now.
   * The text leaves the page, so its links are absolute.
   */
  public ResponseAction getXmlRenderResponseAction(TextBuilder builder, Map<String, Object> rootMap) {
    TBuilderContext builderContext = new TBuilderContext();
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      builderContext.render(builder, rootMap == null ? new HashMap<String, Object>() : rootMap);
    } finally {
      BuilderThreadContext.close();
    }
    return getTextResponse(builderContext.getText(), "text/xml");
  }

  /**
   * What the application answers for that URL of its own (a context path and a query may be
   * part of it), given as the answer to this request.
   */
  public ResponseAction getResourceResponse(final String url) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        HttpServletRequest request = BaseApplication.getRequest();
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme > 0 && path.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
          // an absolute URL of this application: its path
          int slash = path.indexOf('/', scheme + 3);
          path = slash < 0 ? "/" : path.substring(slash);
        }
        String contextPath = request.getContextPath();
        if (contextPath.length() > 0 && path.startsWith(contextPath)
            && (path.length() == contextPath.length() || path.charAt(contextPath.length()) == '/' || path.charAt(contextPath.length()) == '?')) {
          path = path.substring(contextPath.length());
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(path);
        if (dispatcher == null) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND, url);
          return;
        }
        try {
          dispatcher.forward(request, response);
        } catch (ServletException e) {
          throw new IOException(e);
        }
      }
    };
  }

  /**
   * A file of the disk. fileName is the name the browser saves it under (null: the file's own);
   * attachment asks the browser to save rather than show it.
   */
  public ResponseAction getFileResponse(final File file, final String fileName, final String mimeType, final boolean attachment) {
    if (file == null || !file.isFile()) {
      return getNotFoundResponse("File [" + (fileName != null ? fileName : file) + "] was not found");
    }
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
          writeStream(response, in, fileName != null ? fileName : file.getName(), mimeType, file.length(), file.lastModified(), attachment);
        } finally {
          in.close();
        }
      }
    };
  }

  /**
   * A stream's bytes (length -1 when not known), closed after it is written.
   */
  public ResponseAction getStreamResponse(final InputStream in, final String fileName, final String mimeType, final long length, final boolean attachment) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        try {
          writeStream(response, in, fileName, mimeType, length, -1, attachment);
        } finally {
          in.close();
        }
      }
    };
  }

  private static void writeStream(HttpServletResponse response, InputStream in, String fileName, String mimeType, long length, long lastModified, boolean attachment) throws IOException {
    String type = mimeType;
    if (type == null && fileName != null && BaseApplication.getServlet() != null) {
      type = BaseApplication.getServlet().getServletContext().getMimeType(fileName);
    }
    response.setContentType(type != null ? type : "application/octet-stream");
    if (length >= 0 && length <= Integer.MAX_VALUE) {
      response.setContentLength((int) length);
    }
    if (lastModified > 0) {
      response.setDateHeader("Last-Modified", lastModified);
    }
    if (fileName != null) {
      response.setHeader("Content-Disposition", (attachment ? "attachment" : "inline") + "; filename=\"" + fileName.replace('"', '\'').replaceAll("[\\r\\n]", " ") + "\"; filename*=UTF-8''" + encode(fileName));
    }
    OutputStream out = response.getOutputStream();
    IOUtils.copy(in, out);
    out.flush();
  }

  private static String encode(String text) {
    try {
      return URLEncoder.encode(text, UTF8).replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
