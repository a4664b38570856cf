// Stand-in for the vendor's bug tracker that TrackerBugReporter posts exceptions to: a small HTTP
// server on localhost with the log-in (rest/user/login) and issue post (rest/issue) it calls, which
// keeps the reported issues and shows each at issue/ID. Written for this project's tries.
package jetbrains.charisma.errors.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Usage: {@code new BugTrackerStandIn(8113, login, password)}, {@link #start()}, and point the
 * setting {@code tracker.report.url} at {@link #getUrl()} (http://localhost:8113/). Issues are
 * posted only after a log-in with that account; {@link #getIssues()} gives them, oldest first, as
 * their posted fields plus "id". From the command line: {@code BugTrackerStandIn PORT [LOGIN PASSWORD]},
 * whose account defaults to the one TrackerBugReporter logs in with.
 */
public class BugTrackerStandIn {
  private final HttpServer server;
  private final String login;
  private final String password;
  private final Set<String> sessions = new HashSet<String>();
  private final Map<String, Map<String, String>> issues = new LinkedHashMap<String, Map<String, String>>();

  public BugTrackerStandIn(int port, String login, String password) throws IOException {
    this.login = login;
    this.password = password;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } finally {
          exchange.close();
        }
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
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  public synchronized List<Map<String, String>> getIssues() {
    return new ArrayList<Map<String, String>>(issues.values());
  }

  private synchronized void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    boolean post = "POST".equals(exchange.getRequestMethod());
    if (post && path.equals("/rest/user/login")) {
      Map<String, String> params = readForm(exchange);
      if (!login.equals(params.get("login")) || !password.equals(params.get("password"))) {
        send(exchange, 403, "<error>Incorrect login or password.</error>");
        return;
      }
      String session = UUID.randomUUID().toString();
      sessions.add(session);
      exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
      send(exchange, 200, "<login>ok</login>");
    } else if (post && path.equals("/rest/issue")) {
      if (!sessions.contains(session(exchange))) {
        send(exchange, 401, "<error>You are not logged in.</error>");
        return;
      }
      Map<String, String> params = readForm(exchange);
      String project = params.get("project");
      if (project == null || project.isEmpty() || params.get("summary") == null) {
        send(exchange, 400, "<error>project and summary are required</error>");
        return;
      }
      int number = 1;
      for (String id : issues.keySet()) {
        if (id.startsWith(project + "-")) {
          number++;
        }
      }
      String id = project + "-" + number;
      params.put("id", id);
      issues.put(id, params);
      System.out.println("Reported " + id + ": " + params.get("summary"));
      exchange.getResponseHeaders().set("Location", getUrl() + "rest/issue/" + id);
      send(exchange, 201, "<issue id=\"" + escape(id) + "\"/>");
    } else if (path.startsWith("/issue/") && issues.containsKey(path.substring("/issue/".length()))) {
      StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> field : issues.get(path.substring("/issue/".length())).entrySet()) {
        text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
      }
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    } else {
      send(exchange, 404, "<error>Not found: " + escape(path) + "</error>");
    }
  }

  private static String session(HttpExchange exchange) {
    List<String> cookies = exchange.getRequestHeaders().get("Cookie");
    if (cookies != null) {
      for (String header : cookies) {
        for (String cookie : header.split(";")) {
          String c = cookie.trim();
          if (c.startsWith("session=")) {
            return c.substring("session=".length()).replace("\"", "");
          }
        }
      }
    }
    return null;
  }

  private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<String, String>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String query = exchange.getRequestURI().getRawQuery();
    for (String part : new String[]{query, body}) {
      if (part == null || part.isEmpty()) {
        continue;
      }
      for (String pair : part.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return params;
  }

  private static void send(HttpExchange exchange, int code, String xml) throws IOException {
    byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8113;
    BugTrackerStandIn standIn = args.length > 2 ? new BugTrackerStandIn(port, args[1], args[2]) : new BugTrackerStandIn(port, "<login>", "<password>");
    standIn.start();
    System.out.println("Bug tracker stand-in at " + standIn.getUrl());
  }
}
