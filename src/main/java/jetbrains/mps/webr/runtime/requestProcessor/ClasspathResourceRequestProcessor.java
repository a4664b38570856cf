/*
 * Answers class path resource requests in two stages. processRequest checks the path and opens the
 * resource, and turns either failure into a not-found answer. Otherwise it returns a deferred
 * action, which then owns the resource and closes it after it answers 304 or streams the bytes.
 * The content type comes from the servlet context when that knows the file, and from the local
 * extension table otherwise.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.servlet.ResourceWrapper;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Serves the files of the class path that UrlUtil.getClasspathResourceUri links to:
 * {@code /_classpath/images/loader.gif} is the resource images/loader.gif. Only files a browser
 * loads (scripts, styles, images, fonts, applets, flash) are served, never classes or settings.
 * Browsers may keep them for a day and ask again with If-Modified-Since.
 */
public class ClasspathResourceRequestProcessor extends BaseRequestProcessor {
  /**
   * Lower-cased extensions that isServed lets through.
   */
  private static final Set<String> SERVED = new HashSet<String>(Arrays.asList("js", "css", "png", "gif", "jpg", "jpeg", "ico", "svg", "swf", "jar", "html", "htm", "txt", "woff", "woff2", "ttf", "eot", "cur", "map"));
  /**
   * One day: 24 × 60 × 60 = 86400 seconds, sent as the Cache-Control max-age.
   */
  private static final long MAX_AGE_SECONDS = 24 * 60 * 60;

  public ClasspathResourceRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    return UrlUtil.CLASSPATH.equals(requestUri.getElement(0));
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    // Everything after the first element, so /_classpath/images/loader.gif gives
    // images/loader.gif.
    final String path = requestUri.getTail(1);
    if (!isServed(path)) {
      return ResponseFactory.getInstance().getNotFoundResponse("Resource [" + path + "] was not found");
    }
    final ResourceWrapper resource = ServletUtil.getResourceWrapper(path);
    if (resource == null || !resource.exists()) {
      // A wrapper that names no file is closed here, because no action will take it over.
      if (resource != null) {
        resource.close();
      }
      return ResponseFactory.getInstance().getNotFoundResponse("Resource [" + path + "] was not found");
    }
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        // The finally closes the resource on every exit of the action, including the early 304
        // return and a failed copy.
        try {
          HttpServletRequest request = BaseApplication.getRequest();
          // HTTP dates have whole seconds
          long lastModified = resource.lastModified() / 1000 * 1000;
          // A time of zero or less counts as unknown: no Last-Modified is sent and no 304 is
          // possible.
          if (lastModified > 0) {
            // getDateHeader gives -1 when the header is absent, and -1 is never at or above a
            // positive lastModified.
            long since = request == null ? -1 : request.getDateHeader("If-Modified-Since");
            if (since >= lastModified) {
              response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
              return;
            }
            response.setDateHeader("Last-Modified", lastModified);
          }
          String mimeType = BaseApplication.getServlet() == null ? null : BaseApplication.getServlet().getServletContext().getMimeType(path);
          if (mimeType == null) {
            mimeType = getMimeType(path);
          }
          response.setContentType(mimeType);
          // Only text types and JavaScript get a charset; images and fonts are sent as raw bytes.
          if (mimeType.startsWith("text/") || mimeType.endsWith("javascript")) {
            response.setCharacterEncoding("UTF-8");
          }
          response.setHeader("Cache-Control", "public, max-age=" + MAX_AGE_SECONDS);
          OutputStream out = response.getOutputStream();
          IOUtils.copy(resource.inputStream(), out);
          out.flush();
        } finally {
          resource.close();
        }
      }
    };
  }

  private static boolean isServed(String path) {
    if (path.length() == 0 || path.contains("..") || path.contains("\\")) {
      return false;
    }
    int dot = path.lastIndexOf('.');
    // The dot must come after the last slash, so a path like a.b/file has no extension and is
    // refused.
    return dot > path.lastIndexOf('/') && SERVED.contains(path.substring(dot + 1).toLowerCase());
  }

  private static String getMimeType(String path) {
    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    if ("js".equals(extension)) {
      return "application/javascript";
    } else if ("css".equals(extension)) {
      return "text/css";
    } else if ("html".equals(extension) || "htm".equals(extension)) {
      return "text/html";
    } else if ("txt".equals(extension) || "map".equals(extension)) {
      return "text/plain";
    } else if ("png".equals(extension) || "gif".equals(extension)) {
      return "image/" + extension;
    } else if ("jpg".equals(extension) || "jpeg".equals(extension)) {
      return "image/jpeg";
    } else if ("ico".equals(extension) || "cur".equals(extension)) {
      return "image/x-icon";
    } else if ("svg".equals(extension)) {
      return "image/svg+xml";
    } else if ("swf".equals(extension)) {
      return "application/x-shockwave-flash";
    } else if ("jar".equals(extension)) {
      return "application/java-archive";
    }
    // Extensions with no entry here, such as the font types, get a generic binary type.
    return "application/octet-stream";
  }
}
