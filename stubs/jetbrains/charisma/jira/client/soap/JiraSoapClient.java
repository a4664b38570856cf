// Stand-in for the external tracker's SOAP client: written from this project's callers (JiraImportUtil, the import job and pages).
package jetbrains.charisma.jira.client.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Talks to the tracker's SOAP endpoint (server URL + {@link #SERVICE_PATH}) over plain HTTP. The
 * constructor logs in and keeps the session token; every call passes it as the first argument.
 * Lookup lists (types, priorities, statuses, resolutions) are read once per client. Faults become
 * {@link IllegalStateException}s carrying the server's fault string.
 */
public class JiraSoapClient {
  public static final String SERVICE_PATH = "/rpc/soap/jirasoapservice-v2";
  private static final int PAGE_SIZE = 100;
  private static final int TIMEOUT_MS = 60000;
  private static final Log log = LogFactory.getLog(JiraSoapClient.class);
  private static final Set<JiraSoapClient> OPEN = new HashSet<JiraSoapClient>();

  private final String serverUrl;
  private final String login;
  private final String password;
  private String token;
  private RemoteIssueType[] issueTypes;
  private RemotePriority[] priorities;
  private RemoteStatus[] statuses;
  private RemoteResolution[] resolutions;

  public JiraSoapClient(String serverUrl, String login, String password) {
    if (serverUrl == null || serverUrl.trim().length() == 0) {
      throw new IllegalArgumentException("JIRA URL is not set");
    }
    this.serverUrl = serverUrl.trim().replaceAll("/+$", "");
    this.login = login;
    this.password = password;
    this.token = call("login", String.class, login, password);
    synchronized (OPEN) {
      OPEN.add(this);
    }
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public RemoteProject[] getProjects() {
    return call("getProjectsNoSchemes", RemoteProject[].class, token);
  }

  public RemoteProject getProjectByKey(String key) {
    return call("getProjectByKey", RemoteProject.class, token, key);
  }

  public synchronized RemoteIssueType[] getIssueTypes() {
    if (issueTypes == null) {
      issueTypes = call("getIssueTypes", RemoteIssueType[].class, token);
    }
    return issueTypes;
  }

  public synchronized RemotePriority[] getPriorities() {
    if (priorities == null) {
      priorities = call("getPriorities", RemotePriority[].class, token);
    }
    return priorities;
  }

  public synchronized RemoteStatus[] getStatuses() {
    if (statuses == null) {
      statuses = call("getStatuses", RemoteStatus[].class, token);
    }
    return statuses;
  }

  public synchronized RemoteResolution[] getResolutions() {
    if (resolutions == null) {
      resolutions = call("getResolutions", RemoteResolution[].class, token);
    }
    return resolutions;
  }

  public RemoteComponent[] getComponents(String projectKey) {
    return call("getComponents", RemoteComponent[].class, token, projectKey);
  }

  public RemoteVersion[] getProjectVersions(RemoteProject project) {
    return call("getVersions", RemoteVersion[].class, token, project.getKey());
  }

  public RemoteCustomField[] getCustomFields(RemoteProject project) {
    return call("getCustomFields", RemoteCustomField[].class, token, project.getKey());
  }

  public RemoteGroup[] getProjectGroups(RemoteProject project) {
    return call("getProjectGroups", RemoteGroup[].class, token, project.getKey());
  }

  /** Null when the tracker has no issue with this key. */
  public RemoteIssue getIssue(String issueKey) {
    return call("getIssue", RemoteIssue.class, token, issueKey);
  }

  /**
   * All issues of the project whose key number is at least fromNumber, in key number order. Read
   * page by page; the result can be iterated more than once.
   */
  public Iterable<RemoteIssue> getIssues(RemoteProject project, long fromNumber) {
    List<RemoteIssue> res = new ArrayList<RemoteIssue>();
    long from = fromNumber;
    while (true) {
      RemoteIssue[] page = call("getIssuesFromProject", RemoteIssue[].class, token, project.getKey(), from, PAGE_SIZE);
      res.addAll(Arrays.asList(page));
      if (page.length < PAGE_SIZE) {
        return res;
      }
      from = keyNumber(page[page.length - 1].getKey()) + 1;
    }
  }

  private static long keyNumber(String key) {
    return Long.parseLong(key.substring(key.lastIndexOf('-') + 1));
  }

  public RemoteComment[] getComments(RemoteIssue issue) {
    return call("getComments", RemoteComment[].class, token, issue.getKey());
  }

  public RemoteAttachment[] getAttachments(RemoteIssue issue) {
    return call("getAttachmentsFromIssue", RemoteAttachment[].class, token, issue.getKey());
  }

  public RemoteUser[] getVoters(RemoteIssue issue) {
    return call("getVoters", RemoteUser[].class, token, issue.getKey());
  }

  public RemoteIssueLink[] getInwardLinks(RemoteIssue issue) {
    return call("getInwardLinks", RemoteIssueLink[].class, token, issue.getKey());
  }

  public RemoteIssueLink[] getOutwardLinks(RemoteIssue issue) {
    return call("getOutwardLinks", RemoteIssueLink[].class, token, issue.getKey());
  }

  /** The parent of a sub-task, or null. */
  public RemoteIssue getParent(RemoteIssue issue) {
    return call("getParent", RemoteIssue.class, token, issue.getKey());
  }

  /** Null when the tracker has no user with this login. */
  public RemoteUser getUser(String login) {
    return call("getUser", RemoteUser.class, token, login);
  }

  /** Downloads an attachment from serverUrl/secure/attachment/{id}/{filename} with basic authentication. */
  public InputStream getAttachmentContent(RemoteAttachment attachment) {
    try {
      URL url = new URL(serverUrl + "/secure/attachment/" + URLEncoder.encode(attachment.getId().trim(), "UTF-8") + "/" + URLEncoder.encode(attachment.getFilename(), "UTF-8").replace("+", "%20"));
      HttpURLConnection c = open(url);
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
      if (c.getResponseCode() != 200) {
        throw new IllegalStateException("Can't download attachment [" + attachment.getFilename() + "]: HTTP " + c.getResponseCode());
      }
      try (InputStream in = c.getInputStream()) {
        return new ByteArrayInputStream(SoapXml.readAll(in));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Can't download attachment [" + attachment.getFilename() + "]: " + e.getMessage(), e);
    }
  }

  /** Ends the session on the server. */
  public void logout() {
    synchronized (OPEN) {
      OPEN.remove(this);
    }
    if (token != null) {
      try {
        call("logout", Boolean.class, token);
      } catch (RuntimeException e) {
        log.debug("Logout failed", e);
      }
      token = null;
    }
  }

  /** Logs out every client still open; called on shutdown. */
  public static void release() {
    List<JiraSoapClient> open;
    synchronized (OPEN) {
      open = new ArrayList<JiraSoapClient>(OPEN);
    }
    for (JiraSoapClient c : open) {
      c.logout();
    }
  }

  private static HttpURLConnection open(URL url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(TIMEOUT_MS);
    c.setReadTimeout(TIMEOUT_MS);
    return c;
  }

  private <T> T call(String operation, Class<T> resultType, Object... args) {
    if (log.isDebugEnabled()) {
      log.debug("SOAP call " + operation);
    }
    try {
      HttpURLConnection c = open(new URL(serverUrl + SERVICE_PATH));
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setRequestProperty("SOAPAction", "\"\"");
      byte[] body = SoapXml.request(operation, args).getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body);
      }
      int code = c.getResponseCode();
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) {
        throw new IllegalStateException("HTTP " + code + " from " + serverUrl);
      }
      Element reply;
      try {
        reply = SoapXml.parseBody(in);
      } finally {
        in.close();
      }
      if (reply == null) {
        throw new IllegalStateException("Empty SOAP reply to " + operation);
      }
      if ("Fault".equals(reply.getLocalName())) {
        Element fs = SoapXml.child(reply, "faultstring");
        throw new IllegalStateException(fs == null ? "SOAP fault" : fs.getTextContent());
      }
      return SoapXml.read(SoapXml.child(reply, operation + "Return"), resultType);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Can't call " + operation + " on " + serverUrl + ": " + e.getMessage(), e);
    }
  }
}
