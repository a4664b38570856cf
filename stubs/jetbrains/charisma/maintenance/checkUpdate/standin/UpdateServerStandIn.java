// Stand-in for the vendor's update server: a small HTTP server on localhost that answers the update
// check UpdateRest makes (GET with the licence counts as query parameters) with the products,
// channels and builds a try gives it, and keeps the parameters it was sent. Written for this
// project's tries.
package jetbrains.charisma.maintenance.checkUpdate.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: {@code new UpdateServerStandIn(8111)}, {@link #addChannel}, {@link #start()}, and point the
 * setting {@code update.url} at {@link #getUrl()} (http://localhost:8111/update). From the command
 * line: {@code UpdateServerStandIn PORT PRODUCT_CODE BUILD VERSION [STATUS [dd-MM-yyyy]]}, e.g.
 * {@code 8111 IT 2600 4.0}: a release channel offering build 2600, newer than the program's 2503.
 */
public class UpdateServerStandIn {
  private final HttpServer server;
  // product code -> channel elements
  private final Map<String, List<String>> products = new LinkedHashMap<String, List<String>>();
  private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

  public UpdateServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/update", new HttpHandler() {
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
    return "http://localhost:" + server.getAddress().getPort() + "/update";
  }

  /**
   * Offers a build of the product in a channel. status is eap, beta or release; releaseDate is
   * dd-MM-yyyy.
   */
  public synchronized void addChannel(String productCode, String status, String buildNumber, String version, String releaseDate, String message, String downloadUrl) {
    if (!products.containsKey(productCode)) {
      products.put(productCode, new ArrayList<String>());
    }
    List<String> channels = products.get(productCode);
    channels.add("<channel id=\"" + escape(productCode + "-" + status + "-" + channels.size()) + "\" status=\"" + escape(status)
        + "\" url=\"" + escape(downloadUrl) + "\"><build number=\"" + escape(buildNumber) + "\" version=\"" + escape(version)
        + "\" releaseDate=\"" + escape(releaseDate) + "\"><message>" + escape(message) + "</message></build></channel>");
  }

  /**
   * The query parameters of each update check received, oldest first.
   */
  public synchronized List<Map<String, String>> getRequests() {
    return new ArrayList<Map<String, String>>(requests);
  }

  private synchronized void serve(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<String, String>();
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    requests.add(params);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<products>");
    for (Map.Entry<String, List<String>> product : products.entrySet()) {
      xml.append("<product name=\"").append(escape(product.getKey())).append("\"><code>").append(escape(product.getKey())).append("</code>");
      for (String channel : product.getValue()) {
        xml.append(channel);
      }
      xml.append("</product>");
    }
    byte[] bytes = xml.append("</products>\n").toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("Usage: UpdateServerStandIn PORT PRODUCT_CODE BUILD VERSION [STATUS [dd-MM-yyyy]]");
      System.exit(2);
    }
    UpdateServerStandIn standIn = new UpdateServerStandIn(Integer.parseInt(args[0]));
    String status = args.length > 4 ? args[4] : "release";
    String date = args.length > 5 ? args[5] : new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
    standIn.addChannel(args[1], status, args[2], args[3], date, "Version " + args[3] + " (build " + args[2] + ") is available",
        standIn.getUrl() + "/download/" + args[2]);
    standIn.start();
    System.out.println("Update server stand-in at " + standIn.getUrl() + " offering " + args[1] + " " + args[3] + " build " + args[2]);
  }
}
