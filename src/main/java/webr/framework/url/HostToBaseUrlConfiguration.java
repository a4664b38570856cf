package webr.framework.url;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

/**
 * The base URL (scheme://host[:port]/context) that absolute links start with. The configured
 * default base URL (the "base URL" setting) is used outside requests and for requests to its own
 * host; a request to another host gets links to the host it came in by.
 */
public class HostToBaseUrlConfiguration {
  private volatile String defaultBaseUrl;

  public HostToBaseUrlConfiguration() {
  }

  /**
   * A blank value clears the setting; a trailing slash is dropped.
   */
  public void setDefaultBaseUrl(String defaultBaseUrl) {
    String url = defaultBaseUrl == null ? null : defaultBaseUrl.trim();
    while (url != null && url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    this.defaultBaseUrl = url == null || url.length() == 0 ? null : url;
  }

  public String getDefaultBaseUrl() {
    return defaultBaseUrl;
  }

  /**
   * Null only outside a request when no default is configured.
   */
  public String getBaseUrl() {
    String configured = defaultBaseUrl;
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return configured;
    }
    if (configured != null && request.getServerName() != null && request.getServerName().equalsIgnoreCase(getHost(configured))) {
      return configured;
    }
    return BaseApplication.getDefaultBaseURL().toString();
  }

  private static String getHost(String url) {
    try {
      return new URI(url).getHost();
    } catch (Exception e) {
      return null;
    }
  }
}
