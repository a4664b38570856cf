// Stand-in for the external tracker's server: a small HTTP server on localhost that answers the
// SOAP calls JiraSoapClient makes and serves attachment files, from data a try or test puts in.
// Written for this project's tries.
package jetbrains.charisma.jira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteAttachment;
import jetbrains.charisma.jira.client.soap.RemoteComment;
import jetbrains.charisma.jira.client.soap.RemoteComponent;
import jetbrains.charisma.jira.client.soap.RemoteCustomField;
import jetbrains.charisma.jira.client.soap.RemoteGroup;
import jetbrains.charisma.jira.client.soap.RemoteIssue;
import jetbrains.charisma.jira.client.soap.RemoteIssueLink;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemotePriority;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteResolution;
import jetbrains.charisma.jira.client.soap.RemoteStatus;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.jira.client.soap.RemoteVersion;
import jetbrains.charisma.jira.client.soap.SoapXml;

import org.w3c.dom.Element;

/**
 * Usage: {@code new TrackerSoapStandIn(0)}, {@link #addAccount} for the login the import uses,
 * then fill the public lists and maps with Remote* beans, {@link #start()}, and point the JIRA
 * settings at {@link #getUrl()}. Issues belong to the project named in RemoteIssue.project (its
 * key) and are keyed "KEY-n".
 */
public class TrackerSoapStandIn {
  public final List<RemoteProject> projects = new ArrayList<RemoteProject>();
  public final List<RemoteIssueType> issueTypes = new ArrayList<RemoteIssueType>();
  public final List<RemotePriority> priorities = new ArrayList<RemotePriority>();
  public final List<RemoteStatus> statuses = new ArrayList<RemoteStatus>();
  public final List<RemoteResolution> resolutions = new ArrayList<RemoteResolution>();
  public final List<RemoteUser> users = new ArrayList<RemoteUser>();
  public final List<RemoteIssue> issues = new ArrayList<RemoteIssue>();
  public final List<RemoteIssueLink> links = new ArrayList<RemoteIssueLink>();
  /** Keyed by project key. */
  public final Map<String, List<RemoteComponent>> components = new HashMap<String, List<RemoteComponent>>();
  public final Map<String, List<RemoteVersion>> versions = new HashMap<String, List<RemoteVersion>>();
  public final Map<String, List<RemoteCustomField>> customFields = new HashMap<String, List<RemoteCustomField>>();
  public final Map<String, List<RemoteGroup>> groups = new HashMap<String, List<RemoteGroup>>();
  /** Keyed by issue key. */
  public final Map<String, List<RemoteComment>> comments = new HashMap<String, List<RemoteComment>>();
  public final Map<String, List<RemoteAttachment>> attachments = new HashMap<String, List<RemoteAttachment>>();
  public final Map<String, List<String>> voters = new HashMap<String, List<String>>();
  /** Sub-task key to parent key. */
  public final Map<String, String> parents = new HashMap<String, String>();
  /** Attachment id to content. */
  public final Map<String, byte[]> attachmentContent = new HashMap<String, byte[]>();

  private final Map<String, String> accounts = new HashMap<String, String>();
  private final Map<String, String> tokens = new HashMap<String, String>();
  private final HttpServer server;

  public TrackerSoapStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        serve(exchange);
      }
    });
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized void addAccount(String login, String password) {
    accounts.put(login, password);
  }

  private void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getRawPath();
    try {
      if (path.equals(JiraSoapClient.SERVICE_PATH) && "POST".equals(ex.getRequestMethod())) {
        Element op;
        try (InputStream in = ex.getRequestBody()) {
          op = SoapXml.parseBody(in);
        }
        String name = op.getLocalName();
        List<String> args = new ArrayList<String>();
        for (Element e : SoapXml.children(op, null)) {
          args.add(SoapXml.isNil(e) ? null : e.getTextContent());
        }
        String reply;
        try {
          reply = SoapXml.response(name, call(name, args));
        } catch (IllegalArgumentException e) {
          // The fault goes out with HTTP status 200, whereas the SOAP 1.1 HTTP binding, which
          // JIRA's SOAP service follows, sends faults with status 500; other exceptions below do
          // get 500.
          reply = SoapXml.fault(e.getMessage());
        }
        send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/secure/attachment/")) {
        String[] parts = path.substring("/secure/attachment/".length()).split("/");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !(auth.startsWith("Basic ")) || !(checkLogin(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)))) {
          send(ex, 401, "text/plain", "Authentication required".getBytes(StandardCharsets.UTF_8));
          return;
        }
        byte[] content = attachmentContent.get(URLDecoder.decode(parts[0], "UTF-8"));
        if (content == null) {
          send(ex, 404, "text/plain", "No attachment".getBytes(StandardCharsets.UTF_8));
        } else {
          send(ex, 200, "application/octet-stream", content);
        }
      } else {
        send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      send(ex, 500, "text/xml", SoapXml.fault(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
    }
  }

  private synchronized boolean checkLogin(String loginAndPassword) {
    int colon = loginAndPassword.indexOf(':');
    return colon > 0 && loginAndPassword.substring(colon + 1).equals(accounts.get(loginAndPassword.substring(0, colon)));
  }

  private synchronized Object call(String op, List<String> args) {
    if (op.equals("login")) {
      String password = accounts.get(args.get(0));
      if (password == null || !(password.equals(args.get(1)))) {
        throw new IllegalArgumentException("Invalid username or password");
      }
      // Tokens never expire here and stay valid until logout; JIRA's SOAP tokens time out after a
      // period without use.
      String token = UUID.randomUUID().toString();
      tokens.put(token, args.get(0));
      return token;
    }
    if (!(tokens.containsKey(args.get(0)))) {
      throw new IllegalArgumentException("Not logged in");
    }
    if (op.equals("logout")) {
      return tokens.remove(args.get(0)) != null;
    } else if (op.equals("getProjectsNoSchemes")) {
      return projects.toArray(new RemoteProject[0]);
    } else if (op.equals("getProjectByKey")) {
      for (RemoteProject p : projects) {
        if (p.getKey().equals(args.get(1))) {
          return p;
        }
      }
      throw new IllegalArgumentException("No project with key " + args.get(1));
    } else if (op.equals("getIssueTypes")) {
      return issueTypes.toArray(new RemoteIssueType[0]);
    } else if (op.equals("getPriorities")) {
      return priorities.toArray(new RemotePriority[0]);
    } else if (op.equals("getStatuses")) {
      return statuses.toArray(new RemoteStatus[0]);
    } else if (op.equals("getResolutions")) {
      return resolutions.toArray(new RemoteResolution[0]);
    } else if (op.equals("getComponents")) {
      return list(components, args.get(1)).toArray(new RemoteComponent[0]);
    } else if (op.equals("getVersions")) {
      return list(versions, args.get(1)).toArray(new RemoteVersion[0]);
    } else if (op.equals("getCustomFields")) {
      return list(customFields, args.get(1)).toArray(new RemoteCustomField[0]);
    } else if (op.equals("getProjectGroups")) {
      return list(groups, args.get(1)).toArray(new RemoteGroup[0]);
    } else if (op.equals("getIssue")) {
      return issue(args.get(1));
    } else if (op.equals("getIssuesFromProject")) {
      long from = Long.parseLong(args.get(2));
      int max = Integer.parseInt(args.get(3));
      Map<Long, RemoteIssue> sorted = new java.util.TreeMap<Long, RemoteIssue>();
      for (RemoteIssue i : issues) {
        long n = Long.parseLong(i.getKey().substring(i.getKey().lastIndexOf('-') + 1));
        if (args.get(1).equals(i.getProject()) && n >= from) {
          sorted.put(n, i);
        }
      }
      List<RemoteIssue> res = new ArrayList<RemoteIssue>(sorted.values());
      return res.subList(0, Math.min(max, res.size())).toArray(new RemoteIssue[0]);
    } else if (op.equals("getComments")) {
      return list(comments, args.get(1)).toArray(new RemoteComment[0]);
    } else if (op.equals("getAttachmentsFromIssue")) {
      return list(attachments, args.get(1)).toArray(new RemoteAttachment[0]);
    } else if (op.equals("getVoters")) {
      List<RemoteUser> res = new ArrayList<RemoteUser>();
      for (String login : list(voters, args.get(1))) {
        res.add(user(login));
      }
      return res.toArray(new RemoteUser[0]);
    } else if (op.equals("getInwardLinks") || op.equals("getOutwardLinks")) {
      RemoteIssue i = issue(args.get(1));
      List<RemoteIssueLink> res = new ArrayList<RemoteIssueLink>();
      for (RemoteIssueLink l : links) {
        if (i != null && i.getId().equals(op.equals("getInwardLinks") ? l.getDestinationId() : l.getSourceId())) {
          res.add(l);
        }
      }
      return res.toArray(new RemoteIssueLink[0]);
    } else if (op.equals("getParent")) {
      return (parents.containsKey(args.get(1)) ? issue(parents.get(args.get(1))) : null);
    } else if (op.equals("getUser")) {
      return user(args.get(1));
    }
    throw new IllegalArgumentException("Unknown operation " + op);
  }

  private RemoteIssue issue(String key) {
    for (RemoteIssue i : issues) {
      if (i.getKey().equals(key)) {
        return i;
      }
    }
    return null;
  }

  private RemoteUser user(String login) {
    for (RemoteUser u : users) {
      if (u.getName().equals(login)) {
        return u;
      }
    }
    return null;
  }

  private static <T> List<T> list(Map<String, List<T>> map, String key) {
    List<T> l = map.get(key);
    return (l == null ? new ArrayList<T>() : l);
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(code, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  /**
   * For tries by hand: {@code PORT LOGIN PASSWORD [KEY:NAME ...]} serves one project per KEY:NAME to
   * the account LOGIN / PASSWORD.
   */
  public static void main(String[] args) throws Exception {
    TrackerSoapStandIn standIn = new TrackerSoapStandIn(Integer.parseInt(args[0]));
    standIn.addAccount(args[1], args[2]);
    for (int i = 3; i < args.length; i++) {
      RemoteProject project = new RemoteProject();
      project.setId(String.valueOf(10000 + i));
      project.setKey(args[i].split(":", 2)[0]);
      project.setName(args[i].split(":", 2)[1]);
      standIn.projects.add(project);
    }
    standIn.start();
    System.out.println("Other tracker stand-in at http://localhost:" + standIn.server.getAddress().getPort() + " (" + args[1] + " / " + args[2] + ")");
  }
}
