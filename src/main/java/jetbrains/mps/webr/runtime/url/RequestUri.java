package jetbrains.mps.webr.runtime.url;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of a request below the context path, already percent-decoded (MainServlet), split at
 * '/': "/Issue/ABC-12" has element 0 "Issue" and element 1 "ABC-12". Query parameters are read
 * from the request itself. A session id kept in the path (";jsessionid=...") is no part of it.
 */
public class RequestUri {
  private final String contextPath;
  private final String shortUri;
  private final List<String> elements = new ArrayList<String>();

  public RequestUri(String contextPath, String shortUri) {
    this.contextPath = contextPath;
    this.shortUri = shortUri == null ? "" : shortUri.replaceFirst("(?i);jsessionid=[^/]*", "");
    for (String element : this.shortUri.split("/")) {
      if (element.length() > 0) {
        elements.add(element);
      }
    }
  }

  /**
   * The path below the context path, e.g. "/Issue/ABC-12".
   */
  public String getShortUri() {
    return shortUri;
  }

  /**
   * The path element at that index, or null when the path is shorter.
   */
  public String getElement(int index) {
    return index >= 0 && index < elements.size() ? elements.get(index) : null;
  }

  /**
   * The elements from that index on, joined with '/': for "/_classpath/images/a.gif", getTail(1)
   * is "images/a.gif". Empty when the path is shorter.
   */
  public String getTail(int index) {
    StringBuilder sb = new StringBuilder();
    for (int i = Math.max(index, 0); i < elements.size(); i++) {
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(elements.get(i));
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return contextPath + shortUri;
  }
}
