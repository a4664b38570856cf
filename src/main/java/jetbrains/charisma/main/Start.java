package jetbrains.charisma.main;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.standalone.runtime.WebApp;
import jetbrains.mps.webr.standalone.runtime.WebServer;

/**
 * Starts the application in Jetty: {@code Start [--port N] [--database DIR]}. Without arguments
 * the system properties "port" and "database.location" are read, else port 8080 and the folder
 * "database" in the working directory. Every further {@code --name value} pair becomes a servlet
 * init parameter (e.g. {@code --root.email root@localhost}; YouTrackInit applies the mail, Jabber
 * and base-URL keys only on a hosted install).
 */
public class Start {
  public static final String DATABASE_LOCATION = "database.location";

  private final int port;
  private final File database;
  private final Map<String, String> initParams;
  private WebServer server;

  public Start(int port, File database, Map<String, String> initParams) {
    this.port = port;
    this.database = database.getAbsoluteFile();
    this.initParams = new HashMap<String, String>(initParams);
    this.initParams.put(DATABASE_LOCATION, this.database.getPath());
  }

  public static void main(String[] args) throws Exception {
    Start start = fromArgs(args);
    try {
      start.start();
    } catch (Exception e) {
      System.err.println("Start failed: " + CharismaServlet.rootMessage(e));
      start.stop();
      System.exit(1);
    }
    System.out.println("Started on http://localhost:" + start.getPort() + "/ with database " + start.database);
    start.server.getServer().join();
  }

  public static Start fromArgs(String[] args) {
    int port = Integer.parseInt(System.getProperty("port", "8080"));
    String database = System.getProperty(DATABASE_LOCATION, "database");
    Map<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      String name = args[i];
      if (!name.startsWith("--") || i + 1 >= args.length) {
        throw new IllegalArgumentException("Usage: Start [--port N] [--database DIR] [--<init-param> VALUE]...; got " + name);
      }
      String value = args[++i];
      if ("--port".equals(name)) {
        port = Integer.parseInt(value);
      } else if ("--database".equals(name)) {
        database = value;
      } else {
        params.put(name.substring(2), value);
      }
    }
    return new Start(port, new File(database), params);
  }

  /**
   * Builds the server and the web app and starts them; a failed servlet init (for example the
   * licence check) makes this throw.
   */
  public void start() throws Exception {
    // The Spring XML reads ${database.location}; the init params carry it too.
    System.setProperty(DATABASE_LOCATION, database.getPath());
    URL webapp = Start.class.getResource("/webapp/WEB-INF/web.xml");
    if (webapp == null) {
      throw new IllegalStateException("The web app folder (webapp/WEB-INF/web.xml) is not on the class path");
    }
    String webAppPath = webapp.toExternalForm();
    webAppPath = webAppPath.substring(0, webAppPath.length() - "/WEB-INF/web.xml".length());
    server = new WebServer(port);
    WebApp app = new WebApp(webAppPath, "/", initParams, Start.class.getClassLoader());
    app.getWac().setThrowUnavailableOnStartupException(true);
    server.addApp(app);
    server.start();
  }

  public void stop() {
    if (server != null) {
      server.stop();
    }
  }

  public int getPort() {
    return port;
  }

  public File getDatabase() {
    return database;
  }
}
