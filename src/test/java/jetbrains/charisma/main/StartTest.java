package jetbrains.charisma.main;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * Starts the program as the README does (Start with --port and --database) on a prepared database
 * folder and reads the log-in page over HTTP.
 */
public class StartTest {
  @Test
  public void servesLoginPage() throws Exception {
    File database = Files.createTempDirectory("tracker-db").toFile();
    PreparedDatabase.prepare(database, "secret");
    int port;
    ServerSocket socket = new ServerSocket(0);
    try {
      port = socket.getLocalPort();
    } finally {
      socket.close();
    }
    Start start = Start.fromArgs(new String[]{"--port", String.valueOf(port), "--database", database.getPath()});
    start.start();
    try {
      HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + port + "/Login").openConnection();
      Assert.assertEquals(200, login.getResponseCode());
      InputStream in = login.getInputStream();
      String page;
      try {
        page = IOUtils.toString(in, "UTF-8");
      } finally {
        in.close();
      }
      Assert.assertTrue(page, page.toLowerCase().contains("<html"));
      Assert.assertTrue(page, page.toLowerCase().contains("password"));

      HttpURLConnection index = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
      index.setInstanceFollowRedirects(false);
      int code = index.getResponseCode();
      Assert.assertTrue("status " + code, code >= 300 && code < 400);
      Assert.assertTrue(index.getHeaderField("Location"), index.getHeaderField("Location").contains("Dashboard"));
    } finally {
      start.stop();
    }
  }
}
