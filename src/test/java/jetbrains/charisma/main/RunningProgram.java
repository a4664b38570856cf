package jetbrains.charisma.main;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * The program started once per test run, as the README starts it, on a folder that PreparedDatabase
 * writes behind the licence check (root's password is PASSWORD). Tests talk to it over HTTP.
 */
public class RunningProgram {
  public static final String PASSWORD = "secret";
  private static RunningProgram instance;

  private final int port;

  private RunningProgram(int port) {
    this.port = port;
  }

  public static synchronized RunningProgram get() throws Exception {
    if (instance == null) {
      File database = Files.createTempDirectory("tracker-db").toFile();
      PreparedDatabase.prepare(database, PASSWORD);
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      // error reports go to a stand-in on this machine (TrackerBugReporterTest starts it there)
      if (System.getProperty("tracker.report.url") == null) {
        socket = new ServerSocket(0);
        System.setProperty("tracker.report.url", "http://localhost:" + socket.getLocalPort() + "/");
        socket.close();
      }
      final Start start = Start.fromArgs(new String[]{"--port", String.valueOf(port), "--database", database.getPath()});
      start.start();
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          start.stop();
        }
      });
      instance = new RunningProgram(port);
    }
    return instance;
  }

  public String url(String path) {
    return "http://localhost:" + port + path;
  }

  /**
   * One user's browser: keeps the session cookie between requests.
   */
  public Client client() {
    return new Client();
  }

  public class Client {
    private final java.util.Map<String, String> cookies = new java.util.LinkedHashMap<String, String>();
    public int status;
    public String location;

    public String cookie(String name) {
      return cookies.get(name);
    }

    /**
     * Logs in through the REST API and keeps the session.
     */
    public Client login(String login, String password) throws Exception {
      request("POST", "/rest/user/login?login=" + login + "&password=" + password, null, null);
      return this;
    }

    public String get(String path) throws Exception {
      return request("GET", path, null, null);
    }

    /**
     * Sends body (form-encoded or XML, as contentType says); the answer's status is in status.
     */
    public String request(String method, String path, String contentType, String body) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      if (!cookies.isEmpty()) {
        StringBuilder cookie = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : cookies.entrySet()) {
          cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
        }
        c.setRequestProperty("Cookie", cookie.toString());
      }
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
      }
      status = c.getResponseCode();
      location = c.getHeaderField("Location");
      java.util.List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
      if (setCookies != null) {
        for (String setCookie : setCookies) {
          String[] pair = setCookie.split(";", 2)[0].split("=", 2);
          cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
      }
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      return in == null ? "" : IOUtils.toString(in, "UTF-8");
    }
  }
}
