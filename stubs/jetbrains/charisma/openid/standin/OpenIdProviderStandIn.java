// Stand-in for an outside OpenID 2.0 provider: a small HTTP server on localhost, built on
// openid4java's ServerManager, that answers discovery, association and verification and signs in
// the users a try gives it, returning their email and names by attribute exchange. Written for
// this project's tries.
package jetbrains.charisma.openid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.MessageExtension;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.server.ServerManager;

/**
 * Usage: {@code new OpenIdProviderStandIn(8112)}, {@link #addUser}, {@link #start()}; the provider
 * (OP identifier and end point) is {@link #getUrl()}, e.g. http://localhost:8112/openid, and a
 * user's own identifier is {@link #getIdentifier}(login), e.g. http://localhost:8112/openid/id/jane.
 * From the command line: {@code OpenIdProviderStandIn PORT LOGIN:PASSWORD:EMAIL:FIRST:LAST ...}.
 */
public class OpenIdProviderStandIn {
  private static final String PATH = "/openid";
  private static final String ID_PATH = PATH + "/id/";
  private static final String IDENTIFIER_SELECT = "http://specs.openid.net/auth/2.0/identifier_select";

  private final HttpServer server;
  private final ServerManager manager = new ServerManager();
  private final String url;
  // login -> {password, email, first name, last name}
  private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();

  public OpenIdProviderStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    url = "http://localhost:" + server.getAddress().getPort() + PATH;
    manager.setOPEndpointUrl(url);
    // The relying party is the program on this machine; its realm is not discovered.
    manager.setEnforceRpId(false);
    server.createContext(PATH, new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } catch (Exception e) {
          send(exchange, 500, "text/plain", String.valueOf(e));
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
    return url;
  }

  public String getIdentifier(String login) {
    return url + "/id/" + login;
  }

  public synchronized void addUser(String login, String password, String email, String firstName, String lastName) {
    users.put(login, new String[]{password, email, firstName, lastName});
  }

  private void serve(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = readParams(exchange);
    if (path.startsWith(ID_PATH)) {
      String login = path.substring(ID_PATH.length());
      if (!users.containsKey(login)) {
        send(exchange, 404, "text/plain", "No such user " + login);
      } else {
        // The XRDS for a user's identifier has no OP-Local identifier, so under OpenID 2.0 the
        // claimed identifier itself, as built by getIdentifier, is the identity the provider
        // asserts.
        send(exchange, 200, "application/xrds+xml", xrds("http://specs.openid.net/auth/2.0/signon"));
      }
      return;
    }
    String mode = params.get("openid.mode");
    ParameterList request = new ParameterList(params);
    if (mode == null) {
      send(exchange, 200, "application/xrds+xml", xrds("http://specs.openid.net/auth/2.0/server"));
    } else if ("associate".equals(mode)) {
      send(exchange, 200, "text/plain", manager.associationResponse(request).keyValueFormEncoding());
    } else if ("check_authentication".equals(mode)) {
      send(exchange, 200, "text/plain", manager.verify(request).keyValueFormEncoding());
    } else if ("checkid_immediate".equals(mode)) {
      // Nobody is signed in without the form, so an immediate request is always refused.
      answer(exchange, manager.authResponse(request, null, null, false));
    } else if (!"checkid_setup".equals(mode)) {
      send(exchange, 400, "text/plain", "Unknown openid.mode " + mode);
    } else if (params.containsKey("cancel")) {
      answer(exchange, manager.authResponse(request, null, null, false));
    } else if (!params.containsKey("login")) {
      send(exchange, 200, "text/html", loginForm(params, null));
    } else {
      signIn(exchange, params, request);
    }
  }

  private void signIn(HttpExchange exchange, Map<String, String> params, ParameterList request) throws Exception {
    String login = params.get("login");
    String[] user;
    synchronized (this) {
      user = users.get(login);
    }
    String identity = params.get("openid.identity");
    // Passwords are compared as given and no sign-in is remembered between requests, so every
    // checkid_setup without a login parameter shows the form again; a real provider usually keeps
    // a session and can skip the form.
    if (user == null || !user[0].equals(params.get("password"))) {
      send(exchange, 200, "text/html", loginForm(params, "Wrong login or password"));
      return;
    }
    String identifier = getIdentifier(login);
    if (identity != null && !IDENTIFIER_SELECT.equals(identity) && !identity.equals(identifier)) {
      send(exchange, 200, "text/html", loginForm(params, "Sign in as the owner of " + identity));
      return;
    }
    Message response = manager.authResponse(request, identifier, identifier, true, false);
    if (response instanceof AuthSuccess) {
      AuthRequest authRequest = AuthRequest.createAuthRequest(request, manager.getRealmVerifier());
      if (authRequest.hasExtension(AxMessage.OPENID_NS_AX)) {
        MessageExtension ext = authRequest.getExtension(AxMessage.OPENID_NS_AX);
        if (ext instanceof FetchRequest) {
          response.addExtension(fetchResponse((FetchRequest) ext, user));
        }
      }
      manager.sign((AuthSuccess) response);
    }
    answer(exchange, response);
  }

  /**
   * Each requested attribute that the user has is returned under the alias the request gave it.
   */
  private static FetchResponse fetchResponse(FetchRequest fetch, String[] user) throws Exception {
    FetchResponse result = FetchResponse.createFetchResponse();
    for (Object o : fetch.getAttributes().entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      String type = (String) entry.getValue();
      String value = null;
      // Only email and first and last name are answered; matching on the end of the type URI
      // accepts both the axschema.org and schema.openid.net forms, and any other attribute is left
      // out, even one the request marks as required.
      if (type.endsWith("/contact/email")) {
        value = user[1];
      } else if (type.endsWith("/namePerson/first")) {
        value = user[2];
      } else if (type.endsWith("/namePerson/last")) {
        value = user[3];
      }
      if (value != null && value.length() > 0) {
        result.addAttribute((String) entry.getKey(), type, value);
      }
    }
    return result;
  }

  private void answer(HttpExchange exchange, Message response) throws IOException {
    if (response instanceof DirectError) {
      send(exchange, 400, "text/plain", response.keyValueFormEncoding());
    } else {
      exchange.getResponseHeaders().set("Location", response.getDestinationUrl(true));
      exchange.sendResponseHeaders(302, -1);
    }
  }

  private String xrds(String type) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\"><XRD>"
        + "<Service priority=\"0\"><Type>" + type + "</Type><Type>" + AxMessage.OPENID_NS_AX + "</Type>"
        + "<URI>" + url + "</URI></Service></XRD></xrds:XRDS>\n";
  }

  private String loginForm(Map<String, String> params, String error) {
    StringBuilder html = new StringBuilder("<html><body><h3>Sign in to the OpenID stand-in</h3>");
    if (error != null) {
      html.append("<p style=\"color:red\">").append(escape(error)).append("</p>");
    }
    html.append("<form method=\"post\" action=\"").append(url).append("\">");
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (e.getKey().startsWith("openid.")) {
        html.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue())).append("\"/>");
      }
    }
    html.append("Login <input name=\"login\" value=\"").append(escape(params.get("login"))).append("\"/> ");
    html.append("Password <input type=\"password\" name=\"password\"/> ");
    html.append("<input type=\"submit\" value=\"Sign in\"/> <input type=\"submit\" name=\"cancel\" value=\"Cancel\"/>");
    return html.append("</form></body></html>").toString();
  }

  private static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<String, String>();
    parse(exchange.getRequestURI().getRawQuery(), params);
    if ("POST".equals(exchange.getRequestMethod())) {
      InputStream in = exchange.getRequestBody();
      parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
    }
    return params;
  }

  private static void parse(String query, Map<String, String> params) throws IOException {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(code, -1);
      return;
    }
    exchange.sendResponseHeaders(code, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  public static void main(String[] args) throws Exception {
    OpenIdProviderStandIn standIn = new OpenIdProviderStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8112);
    for (int i = 1; i < args.length; i++) {
      String[] u = (args[i] + "::::").split(":", -1);
      standIn.addUser(u[0], u[1], u[2], u[3], u[4]);
    }
    standIn.start();
    System.out.println("OpenID provider stand-in at " + standIn.getUrl() + " with users " + standIn.users.keySet());
  }
}
