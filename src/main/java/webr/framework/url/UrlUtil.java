package webr.framework.url;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

/**
 * Builds the application's URLs. Pages, dispatch actions and action factories share one shape:
 * {@code <base>/Name[/{id}][?name=value&...]}, where the id is the value of the parameter named as
 * the id parameter (in the query when it is empty or holds a '/') and every other parameter goes
 * into the query. The other shapes are
 * {@code <base>/_rss/Name?...}, {@code <base>/_persistent/<file name>?file=<entity id>},
 * {@code <base>/_classpath/<resource path>} and {@code <base>/rest/<segments>}.
 * <p>
 * {@code <base>} is the context path for links inside a page; links are absolute (the base URL of
 * HostToBaseUrlConfiguration) when the caller asks for global links, inside a non-local builder
 * thread context (text that leaves the page: mail, feeds) and outside a request.
 */
public final class UrlUtil {
  public static final String RSS = "_rss";
  public static final String PERSISTENT = "_persistent";
  public static final String CLASSPATH = "_classpath";
  public static final String REST = "rest";
  /**
   * Query parameter of a persistent file URL that holds the file entity's id string.
   */
  public static final String FILE_PARAMETER = "file";
  /**
   * Query parameter of a persistent file URL that overrides the stored MIME type.
   */
  public static final String MIME_TYPE_PARAMETER = "mimeType";
  public static final String WINDOW_ID_PARAMETER = "window_id";

  private static final String UTF8 = "UTF-8";

  private UrlUtil() {
  }

  public static String getHtmlTemplateUri(String templateName, String idParameterName, QueryParameter... parameters) {
    return getBase(false) + getNamedPath(templateName, idParameterName, parameters);
  }

  public static String getDispatchActionUrl(String actionName, String idParameterName, QueryParameter... parameters) {
    return getBase(false) + getNamedPath(actionName, idParameterName, parameters);
  }

  public static String getActionUrl(String actionName) {
    return getBase(false) + "/" + encodePathSegment(actionName);
  }

  /**
   * The URL of one action of an action factory: {@code <base>/Controller/action?params}.
   * withWindowId adds the current window's id, so the action can reach the page's state.
   */
  public static String getActionUrl(String controllerName, String actionName, boolean global, boolean withWindowId, QueryParameter... parameters) {
    StringBuilder url = new StringBuilder(getBase(global));
    url.append('/').append(encodePathSegment(controllerName));
    if (actionName != null && actionName.length() > 0) {
      url.append('/').append(encodePathSegment(actionName));
    }
    QueryBuilder query = new QueryBuilder(url);
    query.add(parameters, null);
    if (withWindowId) {
      query.add(WINDOW_ID_PARAMETER, BaseApplication.getCurrentWindowId());
    }
    return url.toString();
  }

  public static String getRssTemplateUri(String templateName, QueryParameter... parameters) {
    StringBuilder url = new StringBuilder(getBase(false));
    url.append('/').append(RSS).append('/').append(encodePathSegment(templateName));
    new QueryBuilder(url).add(parameters, null);
    return url.toString();
  }

  public static String getClasspathResourceUri(String path) {
    return getClasspathResourceUri(path, false);
  }

  /**
   * The URL of a resource on the class path, e.g. "images/loader.gif" (a leading slash is
   * optional); global asks for an absolute URL.
   */
  public static String getClasspathResourceUri(String path, boolean global) {
    String resource = path == null ? "" : path;
    while (resource.startsWith("/")) {
      resource = resource.substring(1);
    }
    StringBuilder url = new StringBuilder(getBase(global));
    url.append('/').append(CLASSPATH);
    for (String segment : resource.split("/")) {
      if (segment.length() > 0) {
        url.append('/').append(encodePathSegment(segment));
      }
    }
    return url.toString();
  }

  /**
   * The download URL of a stored file (a PersistentFile entity), or null for no file. fileName,
   * when given, replaces the stored name in the URL; mimeType, when given, replaces the stored
   * MIME type of the answer.
   */
  public static String getPersistentFileUrl(Entity file, String fileName, String mimeType, boolean global) {
    if (file == null) {
      return null;
    }
    String name = fileName;
    if (name == null) {
      name = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getName(file);
    }
    StringBuilder url = new StringBuilder(getBase(global));
    url.append('/').append(PERSISTENT).append('/').append(encodePathSegment(name == null || name.length() == 0 ? "file" : name));
    QueryBuilder query = new QueryBuilder(url);
    query.add(FILE_PARAMETER, file.toIdString());
    query.add(MIME_TYPE_PARAMETER, mimeType);
    return url.toString();
  }

  /**
   * The context-relative path of a REST resource, each segment path-encoded: ("issue", "A-1")
   * gives /rest/issue/A-1.
   */
  public static Url getRestPathUri(String... segments) {
    StringBuilder path = new StringBuilder("/").append(REST);
    for (String segment : segments) {
      path.append('/').append(encodePathSegment(segment));
    }
    return new Url(path.toString());
  }

  /**
   * The absolute URL of a REST path from getRestPathUri.
   */
  public static Url getRestUri(Url restPath) {
    return new Url(getBase(true) + restPath.toString());
  }

  /**
   * The application's root, with a trailing slash.
   */
  public static String getRootURI() {
    return getBase(false) + "/";
  }

  /**
   * Decodes %XX escapes (as UTF-8 bytes of the given encoding) in a URL path; '+' stays '+'.
   *
   * @throws IllegalArgumentException on a malformed escape
   */
  public static String decode(String text, String encoding) {
    if (text == null || text.indexOf('%') < 0) {
      return text;
    }
    Charset charset = Charset.forName(encoding);
    StringBuilder sb = new StringBuilder(text.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c != '%') {
        sb.append(c);
        i++;
        continue;
      }
      bytes.reset();
      while (i < text.length() && text.charAt(i) == '%') {
        if (i + 2 >= text.length()) {
          throw new IllegalArgumentException("Incomplete escape in [" + text + "]");
        }
        int hi = Character.digit(text.charAt(i + 1), 16);
        int lo = Character.digit(text.charAt(i + 2), 16);
        if (hi < 0 || lo < 0) {
          throw new IllegalArgumentException("Illegal escape in [" + text + "]");
        }
        bytes.write(hi * 16 + lo);
        i += 3;
      }
      sb.append(new String(bytes.toByteArray(), charset));
    }
    return sb.toString();
  }

  /**
   * Path-encodes one segment: everything but letters, digits and -._~!$'()*,;:@ is written as
   * %XX of its UTF-8 bytes, so '/', '?', '#', '%', '&', '=', '+' and spaces stay inside the
   * segment.
   */
  static String encodePathSegment(String segment) {
    if (segment == null) {
      return "";
    }
    StringBuilder sb = null;
    for (int i = 0; i < segment.length(); i++) {
      char c = segment.charAt(i);
      if (isPathChar(c)) {
        if (sb != null) {
          sb.append(c);
        }
        continue;
      }
      if (sb == null) {
        sb = new StringBuilder(segment.length() + 16);
        sb.append(segment, 0, i);
      }
      int end = i + 1;
      if (Character.isHighSurrogate(c) && end < segment.length() && Character.isLowSurrogate(segment.charAt(end))) {
        end++;
      }
      for (byte b : segment.substring(i, end).getBytes(Charset.forName(UTF8))) {
        sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
      }
      i = end - 1;
    }
    return sb == null ? segment : sb.toString();
  }

  private static boolean isPathChar(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~!$'()*,;:@".indexOf(c) >= 0;
  }

  private static String getNamedPath(String name, String idParameterName, QueryParameter[] parameters) {
    StringBuilder url = new StringBuilder();
    url.append('/').append(encodePathSegment(name));
    String idName = idParameterName == null || idParameterName.length() == 0 ? null : idParameterName;
    String inPath = null;
    if (idName != null && parameters != null) {
      for (QueryParameter parameter : parameters) {
        if (parameter != null && idName.equals(parameter.getName())) {
          String id = parameter.getValueAsString();
          // The servlet decodes the whole path before splitting it, so an id holding '/' goes
          // into the query under its name instead.
          if (id != null && id.length() > 0 && id.indexOf('/') < 0) {
            url.append('/').append(encodePathSegment(id));
            inPath = idName;
          }
          break;
        }
      }
    }
    new QueryBuilder(url).add(parameters, inPath);
    return url.toString();
  }

  /**
   * Global links are absolute when a base URL is known; local ones start with the context path.
   */
  private static String getBase(boolean global) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (global || request == null || BuilderThreadContext.isNonLocal()) {
      HostToBaseUrlConfiguration configuration = ServiceLocator.getOptionalBean("hostToBaseUrlConfiguration");
      String base = configuration != null ? configuration.getBaseUrl() : (request != null ? BaseApplication.getDefaultBaseURL().toString() : null);
      if (base != null) {
        return base;
      }
    }
    return request != null ? request.getContextPath() : "";
  }

  /**
   * Appends name=value pairs, URL-encoded, as the query of a URL; null values are left out.
   */
  private static class QueryBuilder {
    private final StringBuilder url;
    private boolean first;

    QueryBuilder(StringBuilder url) {
      this.url = url;
      this.first = url.indexOf("?") < 0;
    }

    void add(QueryParameter[] parameters, String skipName) {
      if (parameters == null) {
        return;
      }
      for (QueryParameter parameter : parameters) {
        if (parameter != null && (skipName == null || !skipName.equals(parameter.getName()))) {
          add(parameter.getName(), parameter.getValueAsString(), parameter.isEncode());
        }
      }
    }

    void add(String name, String value) {
      add(name, value, true);
    }

    /**
     * encode false puts the value in as it is (e.g. an OpenSearch "{searchTerms}" placeholder).
     */
    void add(String name, String value, boolean encode) {
      if (name == null || value == null) {
        return;
      }
      url.append(first ? '?' : '&');
      first = false;
      try {
        url.append(URLEncoder.encode(name, UTF8)).append('=').append(encode ? URLEncoder.encode(value, UTF8) : value);
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * A URL (absolute, or a context-relative path from getRestPathUri), already encoded.
   */
  public static final class Url {
    private final String text;

    Url(String text) {
      this.text = text;
    }

    public URI toURI() {
      return URI.create(text);
    }

    @Override
    public String toString() {
      return text;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Url && ((Url) o).text.equals(text);
    }

    @Override
    public int hashCode() {
      return text.hashCode();
    }
  }
}
